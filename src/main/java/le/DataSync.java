package le;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.json.JSONObject;

/** Section 3: the geofences of this phone, kept as rows under "GEOFENCES". */
public class DataSync extends SectionSync {

    public DataSync() {
        super("/rest/smartpanic/geofences", 3);
    }

    @Override
    void store(JSONObject reply) throws Exception {
        RenvaTroApplication.getSession().setSyncedRows("GEOFENCES", reply.getJSONArray("rows").toString());
    }
}
