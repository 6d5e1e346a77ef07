/*
 * Binds a list of series episodes to a RecyclerView of poster rows and turns a tap or a long press
 * into playback. On a tap it builds a stream URL from saved preferences, works out a subtitle URL
 * on a background thread, then returns to the UI thread to start one of three built-in player
 * activities, chosen by the is_exo_player preference. A long press does the same unless
 * AppConstants lists external players; in that case it shows a popup of players instead. Before
 * each built-in launch the shared AppConstants episode list is refilled with this adapter's list,
 * so the index sent with the intent points into that list.
 */
package com.velnotix.systems.adapter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnotix.systems.R;
import com.velnotix.systems.main.ExoPlayerActivity;
import com.velnotix.systems.main.IjkPlayerActivity;
import com.velnotix.systems.main.VlcPlayerActivity;
import com.velnotix.systems.model.EpisodeItem;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {
    private Activity context;
    private ArrayList<EpisodeItem> videoInfoList;
    /**
     * Passed unchanged to Utils.setNetworkImage for every poster load.
     */
    private String tag;
    /**
     * Stays null until setSeriesName is called; when null or blank, getFullTitle leaves out the
     * series line.
     */
    private String seriesName;

    /**
     * Builds the player's display name: the series name and a newline, then the episode number
     * unless the title already starts with digits, then the trimmed title. Example: series "Show",
     * episode_num 3, title "Pilot" gives "Show\n3 Pilot", while title "3. Pilot" gives "Show\n3.
     * Pilot". A null title counts as "", which gives "Show\n3 ".
     */
    public static String getFullTitle(String serieName, EpisodeItem videoInfo) {
        String parsedTitle = "";
        if (videoInfo.title == null)
            parsedTitle = "";
        else
            parsedTitle = videoInfo.title.trim();
        Pattern p = Pattern.compile("^\\d+.*");
        Matcher m = p.matcher(parsedTitle);

        // matches() must cover the whole string, and ".*" does not cross line breaks, so a title
        // with a newline after its leading digits does not count as numbered.
        boolean b = m.matches();
        return (serieName == null || serieName.trim().length() == 0 ? "" : serieName + "\n") + (b ? "" : videoInfo.episode_num + " ") + parsedTitle;
    }

    /**
     * Keeps the caller's list by reference, so later edits to that list show up here after the
     * usual notify calls.
     */
    public EpisodeAdapter(Activity context, ArrayList<EpisodeItem> videoInfoList, String tag) {
        this.context = context;
        this.videoInfoList = videoInfoList;
        this.tag = tag;
    }

    /**
     * The click handlers read this field when they run, so setting it after binding still affects
     * later launches.
     */
    public void setSeriesName(String seriesName) {
        this.seriesName = seriesName;
    }

    @Override
    public EpisodeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.episode_item, parent, false);
        return new EpisodeAdapter.ViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Holders are never returned to the recycled pool, so each bound row keeps its own view
        // and the listeners below keep the position captured here.
        holder.setIsRecyclable(false);
        final EpisodeItem video = videoInfoList.get(position);
        // The scale type is reset on every bind because the placeholder branch switches it to
        // FIT_XY.
        holder.ivVideo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        if (video.movie_image != null && !video.movie_image.isEmpty()) {
            Utils.setNetworkImage(holder.ivVideo, video.movie_image, R.drawable.no_poster_landscape, 3, tag);
        } else {
            holder.ivVideo.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.ivVideo.setImageDrawable(holder.ivVideo.getContext().getDrawable(R.drawable.no_poster_landscape));
        }

        // The eye marker depends on the shared ever-seen set; in this file only an external-player
        // launch adds ids to it.
        if (AppConstants.SERIES_EPISODE_EVER_SEEN.values.contains(video.id)) {
            holder.ivEye.setVisibility(View.VISIBLE);
        } else {
            holder.ivEye.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(view -> {
            String username = Utils.getSharePreferenceValue(view.getContext(), "username", "");
            String password = Utils.getSharePreferenceValue(view.getContext(), "password", "");
            String server_url = Utils.getSharePreferenceValue(view.getContext(), "server_url", view.getContext().getString(R.string.base_url));
            String streamUrl = server_url + "series/" + username + "/" + password + "/" + videoInfoList.get(position).id + "." + videoInfoList.get(position).container_extension;
            // The redirect lookup is network I/O, which Android rejects on the main thread, so it
            // runs on its own thread.
            new Thread(() -> {
                String direct_source = videoInfoList.get(position).direct_source;
                if (direct_source.isEmpty()) {
                    // Follow the stream's redirect to find the real file location
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(streamUrl).openConnection();
                        // With redirects turned off, the response's Location header can be read
                        // instead of being followed; getHeaderField opens the connection. With no
                        // Location header the source stays "", and after an exception it keeps its
                        // earlier value.
                        connection.setInstanceFollowRedirects(false);
                        direct_source = connection.getHeaderField("Location") == null ? "" : new URL(connection.getHeaderField("Location")).toString();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                int length = direct_source.length();
                if (!direct_source.isEmpty()) {
                    length -= 4;
                    if (direct_source.substring(length).startsWith(".")) {
                        direct_source = direct_source.replace(direct_source.substring(direct_source.length() - 4), ".spa.srt");
                    } else {
                        direct_source = direct_source.replace(videoInfoList.get(position).container_extension, "spa.srt");
                    }
                }
                String subTitleUrl = direct_source;
                // Starting an activity and touching the shared lists are done back on the UI
                // thread.
                context.runOnUiThread(() -> {
                    Intent intent;
                    // Preference "1" (the default) picks ExoPlayer, "0" picks Ijk, and any other
                    // number picks VLC.
                    if (Integer.parseInt(Utils.getSharePreferenceValue(view.getContext(), "is_exo_player", "1")) == 1) {
                        intent = new Intent(view.getContext(), ExoPlayerActivity.class);
                    } else if (Integer.parseInt(Utils.getSharePreferenceValue(view.getContext(), "is_exo_player", "1")) == 0) {
                        intent = new Intent(view.getContext(), IjkPlayerActivity.class);
                    } else {
                        intent = new Intent(view.getContext(), VlcPlayerActivity.class);
                    }
                    intent.putExtra("streamUrl", streamUrl);
                    intent.putExtra("subTitleUrl", subTitleUrl);
                    intent.putExtra("serieName", seriesName);
                    intent.putExtra("videoName", getFullTitle(seriesName, videoInfoList.get(position)));
                    intent.putExtra("videoIndex", position);
                    // The player gets the whole episode list through this shared static list and
                    // the clicked item through videoIndex; the demand list is cleared at the same
                    // time.
                    AppConstants.DEMAND_ITEM_ARRAY_LIST.clear();
                    AppConstants.EPISODE_ITEM_ARRAY_LIST.clear();
                    AppConstants.EPISODE_ITEM_ARRAY_LIST.addAll(videoInfoList);
                    context.startActivity(intent);
                });
            }).start();
        });
        // Redoes the tap's URL and subtitle work, then offers a choice of player when external
        // players are registered.
        holder.itemView.setOnLongClickListener(v -> {
            new Thread(() -> {
                String username = Utils.getSharePreferenceValue(v.getContext(), "username", "");
                String password = Utils.getSharePreferenceValue(v.getContext(), "password", "");
                String server_url = Utils.getSharePreferenceValue(v.getContext(), "server_url", v.getContext().getString(R.string.base_url));
                String streamUrl = server_url + "series/" + username + "/" + password + "/" + videoInfoList.get(position).id + "." + videoInfoList.get(position).container_extension;
                String subTitleUrl;
                String direct_source = videoInfoList.get(position).direct_source;
                if (direct_source.isEmpty()) {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(streamUrl).openConnection();
                        connection.setInstanceFollowRedirects(false);
                        direct_source = connection.getHeaderField("Location") == null ? "" : new URL(connection.getHeaderField("Location")).toString();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                int length = direct_source.length();
                // Same suffix rule as a tap. A source of four characters or fewer, including an
                // empty one, takes the extension-replacement branch, and an empty source stays
                // empty while the extension is non-empty.
                if (length <= 4 || !direct_source.substring(length - 4).startsWith(".")) {
                    subTitleUrl = direct_source.replace(videoInfoList.get(position).container_extension, "spa.srt");
                } else {
                    subTitleUrl = direct_source.replace(direct_source.substring(direct_source.length() - 4), ".spa.srt");
                }
                context.runOnUiThread(() -> {
                    // With no external players registered, a long press behaves exactly like a
                    // tap.
                    if (AppConstants.ADDED_EXTERNAL_PLAYER.values.size() == 0) {
                        Intent intent;
                        if (Integer.parseInt(Utils.getSharePreferenceValue(v.getContext(), "is_exo_player", "1")) == 1) {
                            intent = new Intent(v.getContext(), ExoPlayerActivity.class);
                        } else if (Integer.parseInt(Utils.getSharePreferenceValue(v.getContext(), "is_exo_player", "1")) == 0) {
                            intent = new Intent(v.getContext(), IjkPlayerActivity.class);
                        } else {
                            intent = new Intent(v.getContext(), VlcPlayerActivity.class);
                        }
                        intent.putExtra("streamUrl", streamUrl);
                        intent.putExtra("subTitleUrl", subTitleUrl);
                        intent.putExtra("serieName", seriesName);
                        intent.putExtra("videoName", getFullTitle(seriesName, videoInfoList.get(position)));
                        intent.putExtra("videoIndex", position);
                        AppConstants.DEMAND_ITEM_ARRAY_LIST.clear();
                        AppConstants.EPISODE_ITEM_ARRAY_LIST.clear();
                        AppConstants.EPISODE_ITEM_ARRAY_LIST.addAll(videoInfoList);
                        context.startActivity(intent);
                    } else {
                        ContextThemeWrapper ctw = new ContextThemeWrapper(v.getContext(), R.style.PopupMenuStyle);
                        PopupMenu popupMenu = new PopupMenu(ctw, v);
                        Menu menu = popupMenu.getMenu();
                        // The built-in entry is always added first; each menu title is the
                        // play_with text, a space, then a player name.
                        menu.add(v.getContext().getString(R.string.play_with) + " " + v.getContext().getString(R.string.built_in_player));
                        for (String value : AppConstants.ADDED_EXTERNAL_PLAYER.values) {
                            menu.add(v.getContext().getString(R.string.play_with) + " " + value);
                        }
                        popupMenu.setOnMenuItemClickListener(item -> {
                            Intent intent;
                            // Removing the "play_with " prefix gives back the player name, which
                            // is compared with the built-in player's label.
                            if (!item.getTitle().toString().replace(v.getContext().getString(R.string.play_with) + " ", "").equals(v.getContext().getString(R.string.built_in_player))) {
                                String externalUrl = item.getTitle().toString().replace(v.getContext().getString(R.string.play_with) + " ", "");
                                PackageManager packageManager = v.getContext().getPackageManager();
                                final Intent videoIntent = new Intent(Intent.ACTION_VIEW);
                                videoIntent.setDataAndType(Uri.fromFile(new File("content://media/internal/video/media")), "video/*");
                                List<ResolveInfo> resInfos = packageManager.queryIntentActivities(videoIntent, 0);
                                for (int i = 0; i < resInfos.size(); i++) {
                                    ResolveInfo resInfo = resInfos.get(i);
                                    CharSequence label = resInfo.loadLabel(packageManager);
                                    // The first activity whose label exactly matches the menu name
                                    // is launched. If none matches, the loop ends and the item is
                                    // still consumed at the end with nothing started.
                                    if (label.toString().equals(externalUrl)) {
                                        // The id is added only if it is missing, so the ever-seen
                                        // set holds each id at most once.
                                        if (!AppConstants.SERIES_EPISODE_EVER_SEEN.values.contains(videoInfoList.get(position).id)) {
                                            AppConstants.SERIES_EPISODE_EVER_SEEN.values.add(videoInfoList.get(position).id);
                                        }
                                        Intent LaunchIntent = packageManager.getLaunchIntentForPackage(resInfos.get(i).activityInfo.packageName);
                                        LaunchIntent.setAction(Intent.ACTION_VIEW);
                                        ComponentName comp = new ComponentName(resInfo.activityInfo.packageName, resInfos.get(i).activityInfo.name);
                                        LaunchIntent.setComponent(comp);
                                        // External players get the stream URL after
                                        // Utils.makeAvaiableUrl; they are not given the subtitle
                                        // URL or the resolved source.
                                        LaunchIntent.setData(Uri.parse(Utils.makeAvaiableUrl(streamUrl)));
                                        context.startActivity(LaunchIntent);
                                        return true;
                                    }
                                }
                            } else {
                                if (Integer.parseInt(Utils.getSharePreferenceValue(v.getContext(), "is_exo_player", "1")) == 1) {
                                    intent = new Intent(v.getContext(), ExoPlayerActivity.class);
                                } else if (Integer.parseInt(Utils.getSharePreferenceValue(v.getContext(), "is_exo_player", "1")) == 0) {
                                    intent = new Intent(v.getContext(), IjkPlayerActivity.class);
                                } else {
                                    intent = new Intent(v.getContext(), VlcPlayerActivity.class);
                                }
                                intent.putExtra("streamUrl", streamUrl);
                                intent.putExtra("subTitleUrl", subTitleUrl);
                                intent.putExtra("serieName", seriesName);
                                intent.putExtra("videoName", getFullTitle(seriesName, videoInfoList.get(position)));
                                intent.putExtra("videoIndex", position);
                                AppConstants.DEMAND_ITEM_ARRAY_LIST.clear();
                                AppConstants.EPISODE_ITEM_ARRAY_LIST.clear();
                                AppConstants.EPISODE_ITEM_ARRAY_LIST.addAll(videoInfoList);
                                context.startActivity(intent);
                                return true;
                            }
                            return true;
                        });
                        popupMenu.show();
                    }
                });
            }).start();
            // Returning true consumes the long press, so the click listener does not fire as well.
            return true;
        });

        // The row shows the raw title, not the getFullTitle form used for the player.
        holder.tvTitle.setText(video.title);
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        if (videoInfoList != null) {
            return videoInfoList.size();
        } else {
            return 0;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener {
        ImageView ivVideo;
        ImageView ivEye;
        RelativeLayout rlMovie;
        ImageView ivTransparent;
        TextView tvTitle;

        ViewHolder(View view) {
            super(view);
            // Focusable rows can take focus from key navigation, which drives onFocusChange below.
            view.setFocusable(true);
            view.setOnFocusChangeListener(this);
            ivVideo = (ImageView) view.findViewById(R.id.ID_IMG_MOVIE);
            ivEye = (ImageView) view.findViewById(R.id.ID_IMG_EYE);
            rlMovie = (RelativeLayout) view.findViewById(R.id.ID_RL_IMG);
            ivTransparent = (ImageView) view.findViewById(R.id.ID_IMG_TRANSPARENT);
            tvTitle = (TextView) view.findViewById(R.id.ID_TEXT_MOVIE_TITLE);
        }

        @Override
        public void onFocusChange(View view, boolean b) {
            // b is true when focus arrives: the overlay and focus background are shown, and
            // selecting the title lets a marquee TextView scroll. Losing focus undoes all three.
            if (b) {
                ivTransparent.setVisibility(View.VISIBLE);
                rlMovie.setBackground(view.getContext().getResources().getDrawable(R.drawable.focus));
                tvTitle.setSelected(true);
            } else {
                ivTransparent.setVisibility(View.GONE);
                rlMovie.setBackground(null);
                tvTitle.setSelected(false);
            }
        }
    }
}
