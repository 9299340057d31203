/*
 * Feeds a ListView of video channels in which some entries are group headers and the rest are
 * channel rows, using two row layouts. getItemViewType marks headers as type 0. isEnabled uses
 * that type to make headers unclickable, and getView uses it to pick the layout and the labels to
 * fill.
 */
package xg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.domain.video.VideoChannel;

import java.util.List;

public class VideoAdapter extends BaseAdapter {
	Context context;
	List<VideoChannel> videos;

	public VideoAdapter(Context context, List<VideoChannel> videos) {
		super();
		this.context = context;
		this.videos = videos;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != 0;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types let the ListView recycle header and channel views separately, so a
		// convertView passed to getView already has the layout for its type.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		if (videos.get(position).isHeader()) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public int getCount() {
		return videos.size();
	}

	@Override
	public Object getItem(int position) {
		// Returning null makes getItemAtPosition on the list yield null for every row.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VideoChannel video = videos.get(position);

		int type = getItemViewType(position);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (type == 0) {
				// With a null parent, the layout parameters on the inflated root are not applied.
				convertView = inflater.inflate(R.layout.item_video_header, null);
			} else {
				convertView = inflater.inflate(R.layout.item_video, null);
			}
		}

		if (type == 0) {
			TextView name = convertView.findViewById(R.id.labelGroup);
			name.setText(video.getName() != null ? video.getName() : "");
		} else {
			TextView name = convertView.findViewById(R.id.labelName);
			name.setText(video.getName() != null ? video.getName() : "");

			TextView description = convertView.findViewById(R.id.labelDescription);
			description.setText(video.getDescription());
		}

		return convertView;
	}
}
