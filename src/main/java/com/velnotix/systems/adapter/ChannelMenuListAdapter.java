/*
 * Fills a channel menu list where each row shows a logo, a channel number and a favorite mark, and
 * the row holding the current playing channel gets the accent background. Logos come from a shared
 * bitmap cache keyed by icon URL. On a miss, a Picasso Target is put in a shared target map and
 * the load is started, and its callback stores the bitmap, or a scaled fallback logo on failure,
 * in the cache, so later rows with the same URL draw without loading again. The playing channel
 * and the active index are set from outside, and neither setter refreshes the list.
 */
package com.velnotix.systems.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnotix.systems.R;
import com.velnotix.systems.model.ArrayChannelItem;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class ChannelMenuListAdapter extends BaseAdapter {

    private Activity activity;
    private int activeChannelIndex;

    private String tag;

    @Override
    public int getCount() {
        // Row count is the size of the list given to the constructor, which is held by reference.
        return channelInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private static class MenuItemViewHolder {
        TextView tvChannelNumberView;
        ImageView ivChannelLogoView;
        ImageView ivChannelFavoriteView;
    }

    private ArrayChannelItem channelInfoList;
    private ChannelItem currentPlayingChannel;

    /**
     * currentPlayingChannel starts as null, so no row is highlighted until
     * setCurrentPlayingChannel is called.
     */
    public ChannelMenuListAdapter(Activity activity, ArrayChannelItem list, String tag) {

        this.activity = activity;
        this.channelInfoList = list;
        this.tag = tag;
        this.activeChannelIndex = 0;
        currentPlayingChannel = null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            MenuItemViewHolder newHolder = new MenuItemViewHolder();

            convertView = inflater.inflate(R.layout.menu_item_channel, null);
            newHolder.ivChannelLogoView = (ImageView) convertView.findViewById(R.id.ID_IMG_CHANNEL_LOGO);
            newHolder.tvChannelNumberView = (TextView) convertView.findViewById(R.id.ID_TEXT_CHANNEL_NUMBER);
            newHolder.ivChannelFavoriteView = (ImageView) convertView.findViewById(R.id.ID_IMG_CHANNEL_FAVORITE);
            convertView.setTag(newHolder);
        }

        // Compared by reference, so only the very ChannelItem object passed to
        // setCurrentPlayingChannel is highlighted, not an equal copy of it.
        if (channelInfoList.get(position) == currentPlayingChannel)
            convertView.setBackgroundColor(activity.getResources().getColor(R.color.colorAccent));
        else
            convertView.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));

        // This holder is captured by the Picasso callbacks below. The logo view is tagged with
        // the icon URL it currently shows, so a load for a recycled row is not drawn on it.
        final MenuItemViewHolder viewHolder = (MenuItemViewHolder) convertView.getTag();

        final ChannelItem channelInfo = channelInfoList.get(position);
        viewHolder.ivChannelLogoView.setTag(channelInfo.m_sStreamIcon);
        /* Channel */
        if (channelInfo.m_sStreamIcon != null && !channelInfo.m_sStreamIcon.isEmpty()) {
            // A URL already in the cache, whether a real logo or the stored fallback, is drawn at
            // once with no load.
            if (AppConstants.CHANNEL_IMAGE_CACHE.containsKey(channelInfo.m_sStreamIcon)) {
                Bitmap cachedBitmap = AppConstants.CHANNEL_IMAGE_CACHE.get(channelInfo.m_sStreamIcon);
                BitmapDrawable backroundImg = new BitmapDrawable(activity.getResources(), cachedBitmap);
                viewHolder.ivChannelLogoView.setBackground(backroundImg);
            } else if (!AppConstants.CHANNEL_IMAGE_CACHE.containsKey(channelInfo.m_sStreamIcon)) {
                // Clears the logo a recycled row may still show while the new image loads.
                viewHolder.ivChannelLogoView.setBackground(null);
                // The map holds the Target until a callback removes it, because Picasso keeps only
                // a weak reference to a Target and would otherwise drop it.
                AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(channelInfo.m_sStreamIcon, new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // The bitmap is cached before the tag check, so even when this row was
                        // recycled for another URL, later rows with this URL find it in the cache.
                        AppConstants.CHANNEL_IMAGE_CACHE.put(channelInfo.m_sStreamIcon, bitmap);
                        BitmapDrawable backroundImg = new BitmapDrawable(activity.getResources(), bitmap);
                        if (channelInfo.m_sStreamIcon.equals(viewHolder.ivChannelLogoView.getTag()))
                            viewHolder.ivChannelLogoView.setBackground(backroundImg);
                        AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(channelInfo.m_sStreamIcon);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        // The first failure builds a fallback from R.drawable.logo, scaled to the
                        // logo slot's size. For example, a 340 px wide slot and a 680 px wide logo
                        // give a scaleWidth of 0.5. The width uses getDimensionPixelOffset, which
                        // truncates, and the height uses getDimensionPixelSize, which rounds.
                        if (Utils.bitmapLogo == null) {
                            Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.logo);
                            float scaleWidth = ((float) activity.getResources().getDimensionPixelOffset(R.dimen.img_size_170dp)) / bitmap.getWidth();
                            float scaleheight = ((float) activity.getResources().getDimensionPixelSize(R.dimen.img_size_45dp)) / bitmap.getHeight();
                            Matrix matrix = new Matrix();

                            matrix.postScale(scaleWidth, scaleheight);
                            Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                            BitmapDrawable backImg = new BitmapDrawable(activity.getResources(), resizeBitmap);
                            if (channelInfo.m_sStreamIcon.equals(viewHolder.ivChannelLogoView.getTag()))
                                viewHolder.ivChannelLogoView.setBackground(backImg);
                            // The fallback is cached under the failed URL, so later rows with that
                            // URL show it without asking Picasso again.
                            AppConstants.CHANNEL_IMAGE_CACHE.put(channelInfo.m_sStreamIcon, resizeBitmap);
                            AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(channelInfo.m_sStreamIcon);
                        } else if (channelInfo.m_sStreamIcon.equals(viewHolder.ivChannelLogoView.getTag())) {
                            // When Utils.bitmapLogo is already set, it is shown, but nothing is
                            // put in the cache or removed from the target map.
                            viewHolder.ivChannelLogoView.setBackground(Utils.bitmapLogo);
                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                });
                if (channelInfo.m_sStreamIcon != null && !channelInfo.m_sStreamIcon.isEmpty()) {
                    // The request is sized to the img_size_170dp by img_size_45dp slot and
                    // delivered to the Target just stored for this URL.
                    Utils.loadImageInto(activity, channelInfo.m_sStreamIcon, activity.getResources().getDimensionPixelOffset(R.dimen.img_size_170dp), activity.getResources().getDimensionPixelOffset(R.dimen.img_size_45dp), AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(channelInfo.m_sStreamIcon));
                }
            }
        } else if (Utils.bitmapLogo != null) {
            // A row without an icon URL shows Utils.bitmapLogo when it exists; when it is null the
            // background is left as it was.
            viewHolder.ivChannelLogoView.setBackground(Utils.bitmapLogo);
        }
        /* Channel Number View */
        if (channelInfo.m_sTvNum != null && !channelInfo.m_sTvNum.isEmpty())
            viewHolder.tvChannelNumberView.setText(channelInfo.m_sTvNum);
        else
            viewHolder.tvChannelNumberView.setText("");

        // Favorite state is looked up by the channel number string, not by the item, so channels
        // that share a number share the mark.
        if (AppConstants.FAVORITE_CHANNEL.values.contains(channelInfo.m_sTvNum)) {
            viewHolder.ivChannelFavoriteView.setBackgroundResource(R.drawable.favorite);
        } else {
            viewHolder.ivChannelFavoriteView.setBackgroundResource(R.drawable.favorite_normal);
        }
        return convertView;
    }

    public void setActiveMenuIndex(int index) {
        // Only stored here for getActiveMenuIndex; getView does not read it.
        activeChannelIndex = index;
    }

    public void setCurrentPlayingChannel(ChannelItem ci) {
        currentPlayingChannel = ci;
    }

    public ChannelItem getCurrentPlayingChannel() {
        return currentPlayingChannel;
    }

    public int getActiveMenuIndex() {
        return activeChannelIndex;
    }
}
