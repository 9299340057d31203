/*
 * Implementations deliver the sent-command list through the callback and release what they hold on
 * dispose().
 */
package rd;

import com.renvatro.android.smartpanicsNG.domain.model.commands.SentCommand;

import java.util.List;

import ui.ApiCallback;

/** Source of an account's sent-command history. */
public interface CommandService {

    void getSentCommands(ApiCallback<List<SentCommand>> callback);

    void dispose();
}
