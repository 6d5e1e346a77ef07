/*
 * Shows a list of DemandItem entries as movie_item tiles in a RecyclerView, with a highlight on
 * the tile that has focus and an eye icon on items whose stream_id is in the seen set. A click
 * opens MovieDetailActivity with the item's id, position and name. Before it does, the shared
 * episode list is cleared and the shared demand list is refilled with this adapter's list. Items
 * whose category is in the parental set first ask for the stored parental password in a dialog.
 * Once the password is right, that category stays unlocked for the rest of this adapter's life.
 */
package com.velnotix.systems.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velnotix.systems.R;
import com.velnotix.systems.main.MovieDetailActivity;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.model.DemandItem;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import java.util.ArrayList;

public class RecyclerVideoAdapter extends RecyclerView.Adapter<RecyclerVideoAdapter.ViewHolder>{

    private Activity context;
    /**
     * Passed unchanged to Utils.setNetworkImage with every poster load.
     */
    private String tag;
    private ArrayList<DemandItem> videoInfoList;
    /**
     * When true the category name under each title is shown, otherwise it is hidden.
     */
    private boolean bIsRecently;

    // Parental-locked category the user has already unlocked with the password
    private String padUnlockedCategory;

    /**
     * The list is kept by reference, so changes to it reach the adapter only through the usual
     * notify calls.
     */
    public RecyclerVideoAdapter(Activity context, ArrayList<DemandItem> videoInfoLists, boolean bIsRecently, String tag){
        this.context = context;
        this.videoInfoList = videoInfoLists;
        this.bIsRecently = bIsRecently;
        this.tag = tag;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.movie_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        vh.itemView.setFocusable(true);
        // The listener is attached once per holder, not per bind, because it depends only on the
        // holder's own views. Focus shows the overlay and the focus background and selects both
        // text views. Losing focus undoes all four changes.
        vh.itemView.setOnFocusChangeListener((v1, hasFocus) -> {
            if(hasFocus){
                vh.ivTransparent.setVisibility(View.VISIBLE);
                vh.rlMovie.setBackground(context.getResources().getDrawable(R.drawable.focus));
                vh.tvTitle.setSelected(true);
                vh.tvCategory.setSelected(true);
            }else {
                vh.ivTransparent.setVisibility(View.GONE);
                vh.rlMovie.setBackground(null);
                vh.tvTitle.setSelected(false);
                vh.tvCategory.setSelected(false);
            }
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DemandItem videoItem = videoInfoList.get(position);

        // The scale type is reset on every bind because a recycled holder may still carry FIT_XY
        // from an earlier item that had no poster.
        holder.ivVideo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        if(videoItem.stream_icon == null || videoItem.stream_icon.isEmpty()) {
            holder.ivVideo.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.ivVideo.setImageDrawable(holder.ivVideo.getContext().getDrawable(R.drawable.no_poster));
        } else
            Utils.setNetworkImage(holder.ivVideo, videoItem.stream_icon, R.drawable.no_poster, 3, tag);

        if(AppConstants.MOVIE_EVER_SEEN.values.contains(videoItem.stream_id)) {
            holder.ivEye.setVisibility(View.VISIBLE);
        }else {
            holder.ivEye.setVisibility(View.GONE);
        }

        // The lambda captures the position at bind time and looks the item up again on click, so
        // the list must not change without a notify that rebinds the tiles.
        holder.itemView.setOnClickListener((v) -> {
            if(AppConstants.MOVIE_PARENTAL.values.contains(videoInfoList.get(position).category_id)){
                // Only one unlocked category is remembered. If category A is unlocked and then B
                // is unlocked, A asks for the password again.
                if(this.padUnlockedCategory != null && this.padUnlockedCategory.equals(videoInfoList.get(position).category_id)){
                    Intent intent = new Intent(context, MovieDetailActivity.class);
                    intent.putExtra("vod_id", videoInfoList.get(position).stream_id);
                    intent.putExtra("videoIndex", position);
                    intent.putExtra("vod_name", videoInfoList.get(position).name);
                    // The whole list is copied into the shared demand list, not just the clicked
                    // item, and videoIndex gives the clicked item's place in it.
                    AppConstants.EPISODE_ITEM_ARRAY_LIST.clear();
                    AppConstants.DEMAND_ITEM_ARRAY_LIST.clear();
                    AppConstants.DEMAND_ITEM_ARRAY_LIST.addAll(videoInfoList);
                    context.startActivity(intent);
                }else {
                    // A new dialog is inflated on each click of a locked tile.
                    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View dialogView = inflater.inflate(R.layout.parental_dialog, null, false);

                    final Dialog dialog = new Dialog(context, R.style.Theme_CustomDialog);
                    dialog.setContentView(dialogView);

                    TextView tvHeader = dialogView.findViewById(R.id.ID_TEXT_HEADER);
                    EditText edPassword = dialogView.findViewById(R.id.ID_EDIT_PASSWORD);
                    EditText edConfPassword = dialogView.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD);
                    // The confirm field is hidden because this dialog only checks the password and
                    // does not set one.
                    edConfPassword.setVisibility(View.GONE);
                    TextView tvSetPassword = dialogView.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD);
                    tvHeader.setText(context.getString(R.string.confirm_password));
                    tvSetPassword.setText(context.getString(R.string.confirm_password));
                    tvSetPassword.setOnClickListener(view -> {
                        // A mismatch only shows a toast and leaves the dialog open, so the user
                        // can try again.
                        if(!edPassword.getText().toString().equals(Utils.getSharePreferenceValue(context, "parental_password", ""))){
                            Toast.makeText(context, "Password is incorrect!", Toast.LENGTH_SHORT).show();
                        }else {
                            // The category is stored before the activity starts, so returning to
                            // this list and clicking another item of the same category skips the
                            // dialog.
                            this.padUnlockedCategory = videoInfoList.get(position).category_id;
                            dialog.dismiss();
                            Intent intent = new Intent(context, MovieDetailActivity.class);
                            intent.putExtra("vod_id", videoInfoList.get(position).stream_id);
                            intent.putExtra("videoIndex", position);
                            intent.putExtra("vod_name", videoInfoList.get(position).name);
                            AppConstants.EPISODE_ITEM_ARRAY_LIST.clear();
                            AppConstants.DEMAND_ITEM_ARRAY_LIST.clear();
                            AppConstants.DEMAND_ITEM_ARRAY_LIST.addAll(videoInfoList);
                            context.startActivity(intent);
                        }
                    });
                    dialog.show();
                }
            }else{
                Intent intent = new Intent(context, MovieDetailActivity.class);
                intent.putExtra("vod_id", videoInfoList.get(position).stream_id);
                intent.putExtra("videoIndex", position);
                intent.putExtra("vod_name", videoInfoList.get(position).name);
                AppConstants.EPISODE_ITEM_ARRAY_LIST.clear();
                AppConstants.DEMAND_ITEM_ARRAY_LIST.clear();
                AppConstants.DEMAND_ITEM_ARRAY_LIST.addAll(videoInfoList);
                context.startActivity(intent);
            }
        });

        holder.tvTitle.setText(videoItem.name);
        // The first category whose id matches sets the label. If no category matches, the text
        // view keeps whatever text it already had.
        for (CategoryItem categoryItem : AppConstants.MOVIE_CATEGORY_LIST) {
            if(categoryItem.category_id.equals(videoItem.category_id)){
                holder.tvCategory.setText(categoryItem.category_name);
                break;
            }
        }

        if(bIsRecently)
            holder.tvCategory.setVisibility(View.VISIBLE);
        else
            holder.tvCategory.setVisibility(View.GONE);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions themselves, so an item's id changes whenever items before it are
        // inserted or removed.
        return position;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return videoInfoList != null ? videoInfoList.size() : 0;
    }

    /**
     * Looks up the tile's child views once per holder, so binds reuse them without calling
     * findViewById again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivVideo;
        RelativeLayout rlMovie;
        ImageView ivTransparent;
        ImageView ivEye;
        TextView tvTitle;
        TextView tvCategory;
        ViewHolder(View itemView) {
            super(itemView);
            ivVideo = itemView.findViewById(R.id.ID_IMG_MOVIE);
            rlMovie = itemView.findViewById(R.id.ID_RL_IMG);
            ivTransparent = itemView.findViewById(R.id.ID_IMG_TRANSPARENT);
            ivEye = itemView.findViewById(R.id.ID_IMG_EYE);
            tvTitle = itemView.findViewById(R.id.ID_TEXT_MOVIE_TITLE);
            tvCategory = itemView.findViewById(R.id.ID_TEXT_MOVIE_CATEGORY);
        }

    }

}
