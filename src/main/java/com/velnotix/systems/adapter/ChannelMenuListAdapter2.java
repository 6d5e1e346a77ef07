/*
 * Binds a list of channels to compact rows that show a logo, a number and a favorite marker. The
 * row whose item is the very object stored as the current playing channel is highlighted. getView
 * reuses rows through a view holder and takes logos from the shared bitmap cache in AppConstants,
 * or else starts a Picasso load whose Target is kept in a second shared map until it finishes.
 * Each logo view is tagged with its icon URL so that a late load only draws into a row that still
 * shows that URL. Clicking the favorite icon toggles the mark, rebuilds the categories, refreshes
 * the list and then runs an optional callback.
 */
package com.velnotix.systems.adapter;

import android.content.Context;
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
import com.velnotix.systems.main.helpers.ChannelCategoryHelper;
import com.velnotix.systems.main.helpers.ChannelHandlingHelper;
import com.velnotix.systems.model.ArrayChannelItem;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Class that provides the list adapter for the channel list
 */
public class ChannelMenuListAdapter2 extends BaseAdapter {

	private ArrayChannelItem channelInfoList;									/* the list of channels shown */
	private Context context;
	/**
	 * getView compares this with ==, so only the same ChannelItem instance is highlighted, not an
	 * equal copy; it stays null until setCurrentPlayingChannel is called, so at first no row is
	 * highlighted.
	 */
	private ChannelItem currentPlayingChannel;									/* the current playing channel; allows to highlight it in the list*/
	private int activeChannelIndex;										/* the active index */
	private String tag;
	/**
	 * Optional hook run at the end of each favorite toggle, after notifyDataSetChanged; when it is
	 * null nothing extra runs.
	 */
	private Runnable onFavoritesChanged;

	/**
	 * The view holder holds references of the items of the layout.
	 */
	private static class MenuItemViewHolder {
		ImageView ivChannelLogoView;											/* Channel logo */
		ImageView ivChannelFavoriteView;										/* Favorite icon*/
		TextView tvChannelNumberView;											/* Channel number */
	}

	public ChannelMenuListAdapter2(Context context, ArrayChannelItem channelInfoList, String tag) {
		this.context = context;
		this.channelInfoList = channelInfoList;
		this.tag = tag;
		activeChannelIndex = 0;
		// set current playing channel to null
		currentPlayingChannel = null;
	}

	/**
	 * The list size decides which positions getView is asked for; each position indexes
	 * channelInfoList directly.
	 */
	public int getCount() {
		return channelInfoList.size();
	}

	@Override
	public Object getItem(int index) {
		return null;
	}

	@Override
	public long getItemId(int index) {
		return 0;
	}

	/**
	 * Highlights (if necessary) and displays all the necessary information to each element in the channel list.
	 */
	@Override
	public View getView(int iPosition, View convertView, ViewGroup parent) {
		
		LayoutInflater mInflater;
		// Read before the inflate branch because the favorite click lambda further down captures
		// this exact channel.
		ChannelItem channelInfo = channelInfoList.get(iPosition);

		// A row is inflated only when none is supplied; a recycled row brings back its holder
		// through the view tag set below.
		if (convertView == null) {
			mInflater = LayoutInflater.from(context);
			convertView = mInflater.inflate(R.layout.menu_item_channel, null);
			MenuItemViewHolder newHolder = new MenuItemViewHolder();
			newHolder.ivChannelLogoView = (ImageView) convertView.findViewById(R.id.ID_IMG_CHANNEL_LOGO);
			newHolder.tvChannelNumberView = (TextView) convertView.findViewById(R.id.ID_TEXT_CHANNEL_NUMBER);
			newHolder.ivChannelFavoriteView = (ImageView) convertView.findViewById(R.id.ID_IMG_CHANNEL_FAVORITE);

			convertView.setTag(newHolder);
		}

		// highlight current playing channel
		if (channelInfoList.get(iPosition) == currentPlayingChannel) {
			// Both branches set the background, because a recycled row may still carry the
			// highlight of the channel it showed before.
			convertView.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));
		}else{
			convertView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
		}
		
		MenuItemViewHolder holder = (MenuItemViewHolder) convertView.getTag();
		// the logo view remembers which icon URL the row currently shows
		holder.ivChannelLogoView.setTag(channelInfo.m_sStreamIcon);
		// rebind on every call so recycled rows toggle the channel they currently show
		holder.ivChannelFavoriteView.setOnClickListener(v -> updateFavorites(channelInfo));

		// A null or empty icon URL skips the cache and loading entirely and falls to the shared
		// placeholder branch.
		if (channelInfo.m_sStreamIcon != null && !channelInfo.m_sStreamIcon.isEmpty()){
			// Cache hit: the logo is set at once, with no network request and no Target.
			if (AppConstants.CHANNEL_IMAGE_CACHE.containsKey(channelInfo.m_sStreamIcon)) {
				Bitmap bitmap = AppConstants.CHANNEL_IMAGE_CACHE.get(channelInfo.m_sStreamIcon);
				Drawable background = new BitmapDrawable(context.getResources(), bitmap);
				holder.ivChannelLogoView.setBackground(background);
			} else {
				if (!AppConstants.CHANNEL_IMAGE_CACHE.containsKey(channelInfo.m_sStreamIcon)) {


					// The Target is kept in a shared map under the URL, which gives it a strong
					// reference while Picasso, which holds targets weakly, loads the image; a
					// second request for the same URL before completion replaces the entry.
					AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(channelInfo.m_sStreamIcon, new Target() {
								@Override
								public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
									// The bitmap is cached before the tag check, so rows drawn
									// later for this URL hit the cache even if this row has moved
									// on.
									AppConstants.CHANNEL_IMAGE_CACHE.put(channelInfo.m_sStreamIcon, bitmap);
									Drawable background = new BitmapDrawable(context.getResources(), bitmap);
									// The holder is captured at request time; the logo is only
									// applied if the row still shows this icon URL.
									if (channelInfo.m_sStreamIcon.equals(holder.ivChannelLogoView.getTag())) {
										holder.ivChannelLogoView.setBackground(background);
									}
									// Once the load is done, the Target is dropped from the map,
									// since the bitmap cache now serves this URL.
									AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(channelInfo.m_sStreamIcon);
								}

								@Override
								public void onBitmapFailed(Exception e, Drawable errorDrawable) {
									
									// On failure the shared placeholder drawable is preferred when
									// one exists; it is applied only if the row still shows this
									// URL.
									if(Utils.bitmapLogo != null){
										if (channelInfo.m_sStreamIcon.equals(holder.ivChannelLogoView.getTag())) {
											holder.ivChannelLogoView.setBackground(Utils.bitmapLogo);
										}
									}else {
										// Without a shared placeholder, the app logo is decoded
										// and stretched to the two dimension resources used for
										// the logo slot; for example, if the width dimension is
										// 340 px and the logo is 680 px wide, scaleWidth is 0.5,
										// and a 90 px height over a 180 px logo also gives 0.5.
										Bitmap resizedLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);

										Float width = Float.valueOf(context.getResources().getDimensionPixelOffset(R.dimen.img_size_170dp));
										Float height = Float.valueOf(context.getResources().getDimensionPixelSize(R.dimen.img_size_45dp));
										Float scaleWidth = width / resizedLogo.getWidth();
										Float scaleHeight = height / resizedLogo.getHeight();
										
										Matrix mtx = new Matrix();
										mtx.postScale(scaleWidth, scaleHeight);
										
										// Produces a scaled copy of the whole decoded logo; the
										// final true enables filtering, which smooths the resize.
										Bitmap scaledBitmap = Bitmap.createBitmap(resizedLogo, 0, 0, resizedLogo.getWidth(), resizedLogo.getHeight(), mtx, true);
										
										
										if (channelInfo.m_sStreamIcon.equals(holder.ivChannelLogoView.getTag())) {
											holder.ivChannelLogoView.setBackground(new BitmapDrawable(context.getResources(), scaledBitmap));
										}
										// The fallback is cached under the failed URL, so later
										// rows for that URL show it without another request.
										AppConstants.CHANNEL_IMAGE_CACHE.put(channelInfo.m_sStreamIcon, scaledBitmap);
										AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(channelInfo.m_sStreamIcon);
									}
								}

								@Override
								public void onPrepareLoad(Drawable placeHolderDrawable) {

								}
							});
					if (channelInfo.m_sStreamIcon != null && !channelInfo.m_sStreamIcon.isEmpty()) {
						// The request uses the same two dimensions as the fallback and the Target
						// just stored, so the completion callbacks above update this row.
						Utils.loadImageInto(context, channelInfo.m_sStreamIcon, context.getResources().getDimensionPixelOffset(R.dimen.img_size_170dp), context.getResources().getDimensionPixelOffset(R.dimen.img_size_45dp), AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(channelInfo.m_sStreamIcon));
					}

				}
			}
		}else{
			// With no icon URL, the shared placeholder is used only if one has been created.
			if(Utils.bitmapLogo != null) {
				holder.ivChannelLogoView.setBackground(Utils.bitmapLogo);
			}
		}

		// The number is cleared when missing, so a recycled row never keeps another channel's
		// number.
		if (channelInfo.m_sTvNum != null && !channelInfo.m_sTvNum.isEmpty()){
			holder.tvChannelNumberView.setText(channelInfo.m_sTvNum);
		}else{
			holder.tvChannelNumberView.setText("");
		}

		// The favorite state is looked up by channel number string, so every channel with the same
		// number shows the same mark.
		if (AppConstants.FAVORITE_CHANNEL.values.contains(channelInfo.m_sTvNum)){
			holder.ivChannelFavoriteView.setBackgroundResource(R.drawable.favorite);
		}else{
			holder.ivChannelFavoriteView.setBackgroundResource(R.drawable.favorite_normal);
		}

		return convertView;
	}

	/**
	 * Order matters: the mark is toggled first, so that the category rebuild and the list refresh
	 * both see the new state, and the callback runs last.
	 */
	private void updateFavorites(ChannelItem channelInfo) {
		ChannelHandlingHelper.toggleFavoriteMark(channelInfo);

		// update category list
		ChannelCategoryHelper.updateCategories();

		// refresh the list
		notifyDataSetChanged();

		if (onFavoritesChanged != null) {
			onFavoritesChanged.run();
		}
	}

	/**
	 * Stored only for getActiveMenuIndex; getView does not read it.
	 */
	public void setActiveMenuIndex(int iActiveMenuIndex){
		this.activeChannelIndex = iActiveMenuIndex;
	}

	/**
	 * Setting this does not redraw anything; the highlight moves on the next getView pass, for
	 * example after notifyDataSetChanged.
	 */
	public void setCurrentPlayingChannel(ChannelItem currentPlayingChannel){
		this.currentPlayingChannel = currentPlayingChannel;
	}

	public ChannelItem getCurrentPlayingChannel() {
		return currentPlayingChannel;
	}

	public int getActiveMenuIndex() {
		return activeChannelIndex;
	}

	public void setOnFavoritesChanged(Runnable onFavoritesChanged) {
		this.onFavoritesChanged = onFavoritesChanged;
	}
}
