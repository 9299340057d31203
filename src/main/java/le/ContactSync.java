/*
 * Saves the reply's rows array unchanged as text. A reply without rows throws, so SectionSync
 * reports the section as failed.
 */
package le;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.json.JSONObject;

/** Section 2: the account's contacts and mail addresses for alarm messages, kept as rows under "CONTACTS". */
public class ContactSync extends SectionSync {

    public ContactSync() {
        super("/rest/smartpanic/contacts", 2);
    }

    @Override
    void store(JSONObject reply) throws Exception {
        RenvaTroApplication.getSession().setSyncedRows("CONTACTS", reply.getJSONArray("rows").toString());
    }
}
