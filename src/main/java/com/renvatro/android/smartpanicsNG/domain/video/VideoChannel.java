/*
 * Holds one video channel: display text, a stream URL, and account and link fields. The camera
 * type comes from the numeric idVideo through setIdVideo, or is set directly. setHikvisionValues
 * and setDGuardValues each build the stream URL from connection parameters, and the DGuard one
 * also stores a Base64 credential that getDGuardAuth returns. The header flag is a plain boolean
 * with a getter and a setter.
 */
package com.renvatro.android.smartpanicsNG.domain.video;

import android.util.Base64;
import android.util.Log;


public class VideoChannel
{
    public final static String KEY_LIST = "com.renvatro.android.Security24.videolist";

    public static final int TYPE_HIKVISION = 1;
    public static final int TYPE_GENERIC = 0;
    public static final int TYPE_DGUARD = 2;
    public static final int TYPE_UNKNOWN = -1;

    private String name;
    private String id;
    private String description;
    private String stream;
    private String dGuardAuth;

    //Para la version linkDSS
    private String linkDSS;
    /**
     * Stays -1 until setVideoUid is called.
     */
    private int videoUid = -1;
    private Long idCuenta;
    private String cLink;
    private int idVideo;
    /**
     * TYPE_UNKNOWN until setIdVideo or setCameraType is called.
     */
    private int cameraType = TYPE_UNKNOWN;

    boolean isHeader = false;

    public VideoChannel()
    {

    }

    public String getDescription()
    {
        return description;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getStream()
    {
        return stream;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setStream(String stream)
    {
        this.stream = stream;
    }

    /**
     * Always overwrites cameraType, so a setCameraType call made before this one is lost. 30 maps
     * to TYPE_HIKVISION, 24 to TYPE_DGUARD, 22 to TYPE_GENERIC, and any other value to
     * TYPE_UNKNOWN; for example setIdVideo(24) makes getCameraType() return 2.
     */
    public void setIdVideo(int idVideo) {
        this.idVideo = idVideo;
        if(idVideo == 30) { //Hikvision
            setCameraType(TYPE_HIKVISION);
        } else if(idVideo == 24)  { //DGUARD
            setCameraType(TYPE_DGUARD);
        } else if(idVideo == 22) { //Generico
            setCameraType(TYPE_GENERIC);
        } else {
            setCameraType(TYPE_UNKNOWN);
        }
    }

    public int getIdVideo(){
        return idVideo;
    }

    public String getLinkDSS() {
        return linkDSS;
    }

    public void setLinkDSS(String linkDSS) {
        this.linkDSS = linkDSS;
    }

    public int getVideoUid() {
        return videoUid;
    }

    public void setVideoUid(int videoUid) {
        this.videoUid = videoUid;
    }

    public Long getIdCuenta() {
        return idCuenta;
    }

    public void setIdCuenta(Long idCuenta) {
        this.idCuenta = idCuenta;
    }

    public String getcLink() {
        return cLink;
    }

    public void setcLink(String cLink) {
        this.cLink = cLink;
    }

    public boolean isHeader()
    {
        return isHeader;
    }

    public void setHeader(boolean isHeader)
    {
        this.isHeader = isHeader;
    }

    public int getCameraType() {
        return cameraType;
    }

    public void setCameraType(int cameraType) {
        this.cameraType = cameraType;
    }

    public void setHikvisionValues(String ip, String port, String user, String password, String channel, String codec) {

        // rtsp://username:password@ip/h264/ch2/sub/av_stream
        String streamType = "";
        // Only an exact "H" selects h264; any other value gives MPEG-4, and a null codec throws
        // NullPointerException.
        if(codec.equals("H")) {
            streamType = "h264";
        } else {
            streamType = "MPEG-4";
        }
        // Replaces any stream set before.
        this.stream = "rtsp://" + user + ":" + password + "@" + ip + ":" + port + "/" + streamType + "/ch" + channel + "/sub/av_stream";
    }

    public void setDGuardValues(String ip, String port, String domain, String user, String password) {

        // http://ip:port/camera.cgi
        // ?camera=domain
        // &resolucao=640x480&qualidade=50&formato=jpg
        this.stream = "http://" + user + ":" + password + "@" + ip + ":" + port + "/camera.cgi?camera=" + domain + "&resolucao=640x480&qualidade=50&formato=jpg";
        // Encodes user:password with the platform default charset; NO_WRAP keeps the result on one
        // line. For example "u:p" becomes "dTpw".
        this.dGuardAuth = Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP);

        // Credentials are left out of the log
        Log.d("STREAM", "http://" + ip + ":" + port + "/camera.cgi?camera=" + domain + "&resolucao=640x480&qualidade=50&formato=jpg");
    }


    /**
     * Null until setDGuardValues has run.
     */
    public String getDGuardAuth() {
        return dGuardAuth;
    }
}
