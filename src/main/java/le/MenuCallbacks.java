/*
 * SectionSync calls one of these methods when a load finishes.
 */
package le;

/** Progress of the syncs: a section (1 modules, 2 mails/contacts, 3 geofences) was stored, or failed. */
public interface MenuCallbacks {

    void onSectionUpdated(int section);

    void onError();
}
