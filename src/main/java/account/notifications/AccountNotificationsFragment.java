/*
 * Shows the notification history of one account in a pull-to-refresh list with a detail panel. The
 * account id and labels come from the fragment arguments. loadNotifications sends an authenticated
 * request for the account's SMS queue, handleNotificationsResponse parses it into the adapter and
 * then starts loadMailProgram, and handleMailProgramResponse adds the mail program rows. The raw
 * queue response and the current page are kept in fields and saved with the instance state, so a
 * recreated view parses the saved text again instead of requesting the queue. Tapping a row fills
 * the detail panel, and its close label hides it again.
 */
package account.notifications;

import json.JsonParser;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.account3.AccountFragment;
import app.device.UrlParams;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.awcc.EmailNotification;
import com.renvatro.android.smartpanicsNG.domain.awcc.MailProgramResponse;
import com.renvatro.android.smartpanicsNG.domain.awcc.NotificationItem;
import com.renvatro.android.smartpanicsNG.domain.awcc.SmsNotification;
import com.renvatro.android.smartpanicsNG.domain.awcc.SmsQueueResponse;

import rest.RestRequest;
import rest.ResponseCallback;

import java.util.ArrayList;
import java.util.List;

public class AccountNotificationsFragment extends Fragment {

    private static final String LOG_TAG = "c";

    private List<NotificationItem> items = new ArrayList<>();
    /**
     * Raw JSON of the last successful queue response. The empty string means nothing has been
     * loaded yet, and it makes onViewCreated request the queue.
     */
    private String restResponse = "";
    private SwipeRefreshLayout swipeRefresh;
    private ListView notificationList;
    /**
     * Created empty in onViewCreated and filled only by the two response handlers.
     */
    public NotificationAdapter adapter;

    private RelativeLayout retryLayout;
    private AppCompatButton retryButton;
    private RelativeLayout loadingLayout;

    /**
     * Spliced unquoted into the filter JSON of both requests, so it appears there as a bare JSON
     * value.
     */
    String accountId;

    /**
     * Detail panel that a row tap shows and closeLabel hides; the three labels below are its
     * contents.
     */
    View detailLayout;

    TextView closeLabel;
    TextView destinationLabel;
    TextView subjectLabel;

    /**
     * Page number starting at 1, sent as the page parameter of both requests. It is saved across
     * recreation and stepped back by one when a response fails to parse.
     */
    int currentPage = 1;

    /**
     * Holds the total from the last parsed queue response; resetPagination clears it.
     */
    long totalCount = 0;


    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate");

        return inflater.inflate(R.layout.account_notifications_fragments,container,false);
    }

    /**
     * Pops the back stack of the parent fragment manager, leaving this screen.
     */
    private void onCloseClick(View v) {
        this.getParentFragmentManager().popBackStack();
    }

    /**
     * Used by pull-to-refresh, so a refresh always reloads the first page of results in the
     * requested que_tfechahora descending order rather than the page last reached.
     */
    private void resetPagination() {

        currentPage = 1;

        totalCount = 0;

        loadNotifications();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Response restaurada, aunque se cree una nueva instancia
        outState.putString("REST_RESPONSE", this.restResponse);
        // Saved next to the response so the restored page number matches the restored rows.
        outState.putInt("CURRENT_PAGE", this.currentPage);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        if (this.getArguments() != null) {
            this.accountId = this.getArguments().getString(AccountFragment.KEY_ACCOUNT_ID);
        }

        TextView labelAccount = view.findViewById(R.id.labelAccount);
        labelAccount.setText(this.getArguments().getString(AccountFragment.KEY_ACCOUNT_NAME));

        TextView titleLabel = view.findViewById(R.id.text_title);
        titleLabel.setText(this.getArguments().getString(AccountFragment.KEY_TITLE));

         ImageView btnCerrar = view.findViewById(R.id.btnCerrar);
        btnCerrar.setOnClickListener((View v) -> {
            this.onCloseClick(v);
        });

        // The detail panel views are looked up once here and reused by every row tap.
        this.detailLayout = view.findViewById(R.id.layout_detail);

        this.closeLabel = view.findViewById(R.id.labelClose);
        this.destinationLabel = view.findViewById(R.id.labelDestino);
        this.subjectLabel = view.findViewById(R.id.labelAsunto);

        this.closeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailLayout.setVisibility(View.GONE);
            }
        });

        this.swipeRefresh = view.findViewById(R.id.swipeContainer);

        this.retryLayout = view.findViewById(R.id.layoutReintentar);

        this.retryButton = view.findViewById(R.id.buttonReintentar);
        // Retry reloads the current page as it stands, without resetting pagination.
        this.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadNotifications();
            }
        });

        this.notificationList = view.findViewById(R.id.list);
        this.notificationList.setDividerHeight(0);

        // Starts empty, so the list stays blank until the first response parses.
        this.adapter = new NotificationAdapter(getActivity(),new ArrayList<>());

        this.notificationList.setAdapter(this.adapter);


        this.notificationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                NotificationItem item = adapter.getItem(i);

                // A null item ends the handler without touching the panel.
                if (item == null) {
                    return;
                }

                // Type 0 is treated as an email and type 1 as an SMS, and each cast depends on the
                // type code matching that subclass. The subject label shows getAsunto for an email
                // and getCuerpo for an SMS. The destination reads as "<destination string>:
                // <getDestino value>". Any other code returns early, so the panel stays as it was.
                if (item.getNotificationType() == 0) {
                    EmailNotification notification = (EmailNotification) item;

                    subjectLabel.setText(notification.getAsunto());

                    destinationLabel.setText(String.format("%s: %s", getString(R.string.destination),notification.getDestino()));
                } else if (item.getNotificationType() == 1) {
                    SmsNotification notification = (SmsNotification) item;

                    subjectLabel.setText(notification.getCuerpo());

                    destinationLabel.setText(String.format("%s: %s", getString(R.string.destination),notification.getDestino()));
                } else {
                    return;
                }

                detailLayout.setVisibility(View.VISIBLE);
            }
        });

        this.loadingLayout = view.findViewById(R.id.loading);
        // Hidden from the start; the request path only ever hides it again.
        this.loadingLayout.setVisibility(View.GONE);

        // Restored values replace the defaults before the load decision below, so a saved page
        // number is reused.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("REST_RESPONSE")) {
                restResponse = savedInstanceState.getString("REST_RESPONSE");
            }
            if (savedInstanceState.containsKey("CURRENT_PAGE")) {
                currentPage = savedInstanceState.getInt("CURRENT_PAGE");
            }
        }

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                resetPagination();
            }
        });
        // Colores que se muestran al cargar el indicador de carga
        swipeRefresh.setColorSchemeResources(R.color.darkGrayRenvaTro,
                R.color.grayRenvaTro,
                R.color.darkGrayRenvaTro,
                R.color.black);

        // Empty means there is no saved response, so the queue is fetched from the server.
        // Otherwise the saved JSON is parsed again, which still starts a fresh mail program
        // request.
        if (restResponse.equals("")) {
            this.loadNotifications();
        } else {
            this.handleNotificationsResponse(restResponse);
        }
    }


    public void loadNotifications() {
        // Clears any earlier retry prompt before the new attempt.
        this.retryLayout.setVisibility(View.GONE);

        // The indicator change is queued with post, so it runs on the view's message queue instead
        // of inside the current call.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });

        String port = String.valueOf(RenvaTroApplication.getServerConfig().getPort());

        // The URL has the form host:port/Rest/search/smsqueue?page=N&start=0&limit=25, plus an
        // encoded sort on que_tfechahora DESC and an encoded filter. Only the page varies, and
        // start is always 0. For accountId 42 the decoded filter is
        // [{"property":"cue_iid","value":42},{"property":"que_nEstado:NOT","value":3}].
        String base =
                (RenvaTroApplication.getServerConfig().getHost() + ":" + port +
                        "/Rest/search/smsqueue?page=" +
                        currentPage +
                        "&start=0&limit=25&sort=" +
                        Uri.encode(
                                "[{\"property\":\"que_tfechahora\",\"direction\":\"DESC\"}]"
                        ) +
                        "&filter=" +
                        Uri.encode(
                                "[{\"property\":\"cue_iid\",\"value\":" +
                                        accountId +
                                        "},{\"property\":\"que_nEstado:NOT\",\"value\":" +
                                        3 +
                                        "}]"
                        ));

        String url = base + UrlParams.buildQuery(false);
        String auth = RenvaTroApplication.getAccountSession().getToken();

        new RestRequest(
                url,
                auth,
                new ResponseCallback() {

                    @Override
                    public void onResponse(boolean success, String response) {
                        // A null from getActivity() ends the callback before any view or toast is touched.
                        if (getActivity() == null) {
                            return;
                        }

                        if (loadingLayout != null) {
                            loadingLayout.setVisibility(View.GONE);
                        }

                        if (success) {
                            // Stored before parsing, so text that later fails to parse is still
                            // what onSaveInstanceState keeps.
                            restResponse = response;

                            handleNotificationsResponse(response);
                        } else {
                            // A network failure shows a toast and stops the indicator but leaves
                            // the retry layout hidden and currentPage unchanged. Only a parse
                            // failure in handleNotificationsResponse shows the retry layout.
                            Toast.makeText(
                                    getActivity(),
                                    R.string.connection_error_android,
                                    Toast.LENGTH_LONG
                            ).show();

                            swipeRefresh.setRefreshing(false);
                        }
                    }
                }
        ).execute();
    }

    /**
     * Uses the same host, port, page and account filter as the queue request, but against
     * SmartMailProgramCuenta and with no sort. It is started only from
     * handleNotificationsResponse, so mail rows always follow a parsed queue page and are never
     * part of restResponse.
     */
    public void loadMailProgram() {
        String port = String.valueOf(RenvaTroApplication.getServerConfig().getPort());

        String base =
                (RenvaTroApplication.getServerConfig().getHost() + ":" + port +
                        "/Rest/search/SmartMailProgramCuenta?page=" +
                        currentPage +
                        "&start=0&limit=25&filter=" +
                        Uri.encode(
                                "[{\"property\":\"cue_iid\",\"value\":" +
                                        accountId +
                                        "}]"
                        ));

        String url = base + UrlParams.buildQuery(false);
        String auth = RenvaTroApplication.getAccountSession().getToken();

        new RestRequest(url, auth, new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String response) {
                if (getActivity() == null) {
                    return;
                }

                // The refresh indicator may still be on when this arrives, so both branches stop
                // it.
                if (success) {
                    handleMailProgramResponse(response);
                } else {
                    Toast.makeText(
                            getActivity(),
                            R.string.connection_error_android,
                            Toast.LENGTH_LONG
                    ).show();

                    swipeRefresh.setRefreshing(false);
                }
            }
        }).execute();
    }

    /**
     * On any exception, including a parse error, the refresh indicator stops, the retry layout is
     * shown and a page above 1 is stepped back.
     */
    void handleNotificationsResponse(String response) {
        try {
            JsonParser parser = new JsonParser();

            SmsQueueResponse json = parser.fromJson(response, SmsQueueResponse.class);

                        totalCount = json.getTotal();

                        // The indicator stops as soon as the queue parses, even though the mail
                        // program request below is still pending.
                        swipeRefresh.setRefreshing(false);

            // Queue rows reach the adapter before the mail request starts, so addMailPrograms
            // later works on top of these rows.
            this.adapter.setNotifications(json.getRows());

            this.loadMailProgram();


        } catch (Exception e) {
            e.printStackTrace();

            swipeRefresh.setRefreshing(false);
            this.retryLayout.setVisibility(View.VISIBLE);
            // Stepping back keeps currentPage on the last page that parsed. For example, a failure
            // on page 3 leaves page 2, and a failure on page 1 stays at 1.
            if (this.currentPage > 1) {
                this.currentPage--;
            }
        }
    }

    /**
     * Adds mail program rows and stops the refresh indicator. An exception stops it too and steps
     * back a page above 1, as in handleNotificationsResponse.
     */
    void handleMailProgramResponse(String response) {
        try {
            JsonParser parser = new JsonParser();

            MailProgramResponse json = parser.fromJson(response, MailProgramResponse.class);

                        this.adapter.addMailPrograms(json.getRows());


            swipeRefresh.setRefreshing(false);

        } catch (Exception e) {
            e.printStackTrace();

            swipeRefresh.setRefreshing(false);
            // Unlike the queue handler, this one does not show the retry layout, so the queue rows
            // already shown stay on screen.
            if (this.currentPage > 1) {
                this.currentPage--;
            }
        }
    }
}
