/*
 * Builds a one-part form upload from a file path and MIME type when the queue first asks for the
 * body. A null path, or one that is not a regular file, gives no body. The queue counts that as a
 * failed try.
 */
package queue;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import sender.PacketSender;
import sender.SendCallback;

/** Uploads one photo, video or audio file (multipart part "file"); the server answers with a JSON array of names. */
public class FileUploadJob extends PacketSender {
    private final String path;
    private final String mime;

    public FileUploadJob(SendCallback callback, String path, String mime) {
        super(callback);
        this.path = path;
        this.mime = mime;
    }

    @Override
    protected RequestBody build() {
        File file = path == null ? null : new File(path);
        // Checked when the body is built, so the file must exist by then; a built body is kept and
        // reused for later tries.
        if (file == null || !file.isFile()) {
            return null;
        }
        return new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse(mime), file)).build();
    }

    @Override
    public String describe() {
        return "Upload " + path + " (" + mime + ")";
    }
}
