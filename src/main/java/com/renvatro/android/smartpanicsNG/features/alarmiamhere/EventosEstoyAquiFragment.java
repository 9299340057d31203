package com.renvatro.android.smartpanicsNG.features.alarmiamhere;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.iamheredetail.IamHereDetailFragment;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import model.IamHereEvent;
import executors.ExecutorProvider;
import presenters.IamHereEventsPresenter;
import schedulers.IoScheduler;
import ui.ApiCallback;

public class EventosEstoyAquiFragment extends Fragment {

    private static final String LOG_TAG = "EventosEstoyAquiFragment";

    private CardView backButton;
    private IamHereEventsPresenter presenter;
    private RecyclerView eventsList;
    private RelativeLayout loadingView, retryView;
    private AppCompatButton retryButton;
    private EventosAdapter adapter;
    private CardView eventsCard;

    //region Overridden Methods

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(LOG_TAG, "onCreate");
        // Clears the pending flag each time the view is created.
        RenvaTroApplication.getInstance().setIamHereNotificationPending(false);

        // Must come before bindViews, which hands the adapter to the RecyclerView. itemListener is
        // a field initializer, so it is already set here.
        adapter = new EventosAdapter(itemListener);
        bindViews(view);
        // Created before loadEvents, which uses it at once; the retry button also depends on it.
        presenter = new IamHereEventsPresenter(IoScheduler.get(), ExecutorProvider.get());
        loadEvents();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_eventos_estoy_aqui, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guards against destruction before onViewCreated has created the presenter.
        if (presenter != null) {
            presenter.dispose();
        }
    }

    //endregion

    //region Protected Methods

    protected void bindViews(View view) {
        eventsList = view.findViewById(R.id.list_eventos_aqui);
        loadingView = view.findViewById(R.id.view_loading);
        retryView = view.findViewById(R.id.view_retry);
        retryButton = view.findViewById(R.id.btn_retry);
        backButton = view.findViewById(R.id.btnVolver);
        eventsCard = view.findViewById(R.id.cvList);
        // Hides the back button when there is nothing to pop, so the list is not left with a back
        // button that does nothing.
        if (getParentFragmentManager().getBackStackEntryCount() == 0) {
            backButton.setVisibility(View.GONE);
        }
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the retry view; loadEvents then shows the loading view.
                retryView.setVisibility(View.GONE);
                loadEvents();
            }
        });
        eventsList.setAdapter(adapter);
        backButton.setOnClickListener(this::goBack);
    }

    //endregion

    //region Private Methods

    private void goBack(View view) {
        getParentFragmentManager().popBackStack();
    }

    /**
     * Does not hide eventsCard, so after an error the card stays hidden until a load succeeds.
     */
    public void loadEvents() {
        loadingView.setVisibility(View.VISIBLE);

        presenter.fetchEvents(new ApiCallback<List<IamHereEvent>>() {
            @Override
            public void onError(Throwable error) {
                retryView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                // On error only the retry view is left visible.
                eventsCard.setVisibility(View.GONE);
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onSuccess(List<IamHereEvent> data) {
                // The list is passed on as it is; a null list gives a count of 0 through the guard
                // in getItemCount.
                adapter.setEvents(data);
                retryView.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                eventsCard.setVisibility(View.VISIBLE);
            }
        });
    }

    //endregion

    //region Listeners

    EventosAdapter.EventSelectionListener itemListener = new EventosAdapter.EventSelectionListener() {
        @Override
        public void onEventSelected(IamHereEvent evento) {
            // Passes the whole event as a Parcelable and also its message, title and date text as
            // separate strings, with the flag set to true.
            Fragment fragment = new IamHereDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("EXTRA_EVENTO", evento);
            bundle.putString("EXTRA_MESSAGE", evento.getMessage());
            bundle.putString("EXTRA_TITLE", evento.getTitle());
            bundle.putString("EXTRA_DATE", evento.getDateText());
            bundle.putBoolean("IS_NOTIF_ESTOY_AQUI", true);
            fragment.setArguments(bundle);
            HomeActivity.showFragmentWithBack(getParentFragmentManager(), fragment);
        }
    };

    //endregion

    //region Inner Classes

    public static class EventosAdapter extends RecyclerView.Adapter<EventosAdapter.EventViewHolder> {

        public interface EventSelectionListener {
            void onEventSelected(IamHereEvent evento);
        }

        private EventSelectionListener listener;
        /**
         * Starts empty, so the list shows no rows before the first load.
         */
        private List<IamHereEvent> events = Collections.emptyList();

        public EventosAdapter(EventSelectionListener listener) {
            this.listener = listener;
        }

        @Override
        public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_eventos_estoy_aqui,
                            parent, false);
            return new EventViewHolder(v);
        }

        @Override
        public void onBindViewHolder(EventViewHolder holder, int position) {
            IamHereEvent evento = events.get(position);
            // A new formatter is made on each bind. The pattern is day-month-year with 24-hour
            // time and seconds, in Locale.US for fixed digits.
            DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
            holder.dateText.setText(dateFormat.format(evento.getDate()));
            holder.nameText.setText(evento.getTitle());
            // The text_color resource is parsed as a color string; Color.parseColor throws
            // IllegalArgumentException if it is not a valid color.
            holder.dateText.setTextColor(Color.parseColor(holder.itemView.getContext().getString(R.string.text_color)));
            holder.nameText.setTextColor(Color.parseColor(holder.itemView.getContext().getString(R.string.text_color)));
            // The click listener is set again on each bind, so a recycled row reports the event
            // bound to it now rather than an older one.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onEventSelected(evento);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Guards against a null list passed to setEvents.
            return events != null ? events.size() : 0;
        }

        public void setEvents(List<IamHereEvent> events) {
            this.events = events;
            // Redraws the whole list with no diffing.
            notifyDataSetChanged();
        }

        public class EventViewHolder extends RecyclerView.ViewHolder {

            private TextView nameText;
            private TextView dateText;

            public EventViewHolder(View itemView) {
                super(itemView);
                dateText = itemView.findViewById(R.id.row_evento_txt_datetime);
                nameText = itemView.findViewById(R.id.row_evento_txt_name);
            }
        }
    }

    //endregion
}
