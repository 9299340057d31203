/*
 * Binds UserDevice entries into item_user_environment rows, showing the name as text and a photo
 * that Picasso loads from the configured server's gallery path and crops to a circle. A tap hands
 * the member's latitude and longitude to the listener instead of a position, so the caller needs
 * no access to the list.
 */
package com.renvatro.android.smartpanicsNG.features.environment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.UserDevice;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import app.device.CircleTransform;

/** The group-member strip of the environment map: photo and name; a tap centres the map on the member. */
public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.UserViewHolder> {

    public interface OnUserClickListener {
        void onUserClick(double latitude, double longitude);
    }

    private final Context context;
    /**
     * The caller's list, held by reference; rows show whatever it holds when RecyclerView next
     * binds.
     */
    private final ArrayList<UserDevice> users;
    private final OnUserClickListener listener;

    public UserListAdapter(Context context, ArrayList<UserDevice> users, OnUserClickListener listener) {
        this.context = context;
        this.users = users;
        this.listener = listener;
    }

    @NonNull
    @Override
    public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new UserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_environment, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull UserViewHolder holder, int position) {
        UserDevice user = users.get(position);
        holder.name.setText(user.getUser());
        // The URL is host, ":", port, "/gallery/" and the member's image name; if loading fails,
        // the default profile drawable is shown instead.
        Picasso.with(context).load(RenvaTroApplication.getServer().getHost() + ":" + RenvaTroApplication.getServer().getPort()
                + "/gallery/" + user.getImgName()).transform(new CircleTransform()).error(R.drawable.icon_perfil_default).into(holder.photo);
        // The coordinates come from the UserDevice bound here and are read from it at the moment
        // of the tap.
        holder.itemView.setOnClickListener(v -> listener.onUserClick(user.getLatitud(), user.getLongitud()));
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    static class UserViewHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView name;

        UserViewHolder(View view) {
            super(view);
            photo = view.findViewById(R.id.ivUserPhoto);
            name = view.findViewById(R.id.tvUserName);
        }
    }
}
