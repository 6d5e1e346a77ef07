/*
 * Binds a list of channels to larger rows that show a logo, a number, a name, the title of the
 * current programme and a favorite marker. The row whose item is the very object stored as the
 * current playing channel is highlighted. getView reuses rows through a view holder and takes
 * logos from the shared bitmap cache in AppConstants, or else starts a Picasso load whose Target
 * is kept in a second shared map until it finishes. Each logo view is tagged with its icon URL so
 * that a late load only draws into a row that still shows it. The favorite icon only reflects the
 * current state here; no click handling is attached.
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

/**
 * Class that provides the list adapter for the channel list
 */
public class ChannelMenuListAdapterAccessible extends BaseAdapter {

	private ArrayChannelItem channelInfoList;									/* the list of channels shown */
	private Activity activity;
	/**
	 * getView compares this by reference, so only this exact ChannelItem instance is highlighted;
	 * while it is null, no row matches.
	 */
	private ChannelItem currentPlayingChannel;									/* the current playing channel; allows to highlight it in the list*/
	private int activeChannelIndex;										/* the active index */
	private String tag;

	/**
	 * The view holder holds references of the items of the layout.
	 */
	private static class MenuItemViewHolder {
		ImageView ivChannelLogoView;											/* Channel logo */
		ImageView ivChannelFavoriteView;										/* Favorite icon*/
		TextView tvChannelNumberView;											/* Channel number */
		TextView tvChannelNameView;											/* Channel name */
		TextView tvActualEPG;
	}

	public ChannelMenuListAdapterAccessible(Activity activity, ArrayChannelItem channelInfoList, String tag) {
		this.activity = activity;
		this.channelInfoList = channelInfoList;
		this.tag = tag;
		activeChannelIndex = 0;
		// set current playing channel to null
		currentPlayingChannel = null;
	}

	/**
	 * Sets how many positions getView receives; each position indexes channelInfoList directly.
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
		
		// Inflation happens only when no recycled row is supplied; reused rows carry their holder
		// in the view tag.
		if (convertView == null) {
			mInflater = activity.getLayoutInflater();
			convertView = mInflater.inflate(R.layout.menu_item_channel_accessible, null);
			MenuItemViewHolder newHolder = new MenuItemViewHolder();
			newHolder.ivChannelLogoView = (ImageView) convertView.findViewById(R.id.ID_IMG_CHANNEL_LOGO);
			newHolder.tvChannelNumberView = (TextView) convertView.findViewById(R.id.ID_TEXT_CHANNEL_NUMBER);
			newHolder.ivChannelFavoriteView = (ImageView) convertView.findViewById(R.id.ID_IMG_CHANNEL_FAVORITE);
			newHolder.tvChannelNameView = (TextView) convertView.findViewById(R.id.ID_TEXT_CHANNEL_TITLE);
			newHolder.tvActualEPG = (TextView) convertView.findViewById(R.id.ID_TEXT_CHANNEL_EPG);

			convertView.setTag(newHolder);
		}

		// highlight current playing channel
		if (channelInfoList.get(iPosition) == currentPlayingChannel) {
			// Both branches set a color, because a recycled row may still show the highlight from
			// its previous channel.
			convertView.setBackgroundColor(activity.getResources().getColor(R.color.colorAccent));
		}else{
			convertView.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
		}
		
		MenuItemViewHolder holder = (MenuItemViewHolder) convertView.getTag();

		ChannelItem channelInfo = channelInfoList.get(iPosition);
		// The tag records which URL this row now shows, so the asynchronous callbacks below can
		// tell whether the row was reused meanwhile.
		holder.ivChannelLogoView.setTag(channelInfo.m_sStreamIcon);

		// A null or empty icon URL goes straight to the shared placeholder branch, with no
		// loading.
		if (channelInfo.m_sStreamIcon != null && !channelInfo.m_sStreamIcon.isEmpty()){
			if (AppConstants.CHANNEL_IMAGE_CACHE.containsKey(channelInfo.m_sStreamIcon)) {
				Bitmap bitmap = AppConstants.CHANNEL_IMAGE_CACHE.get(channelInfo.m_sStreamIcon);
				Drawable background = new BitmapDrawable(activity.getResources(), bitmap);
				holder.ivChannelLogoView.setBackground(background);
			} else {
				if (!AppConstants.CHANNEL_IMAGE_CACHE.containsKey(channelInfo.m_sStreamIcon)) {


					// Storing the Target in the shared map keeps it strongly reachable while
					// Picasso, which holds targets weakly, loads it; the entry is keyed by URL.
					AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(channelInfo.m_sStreamIcon, new Target() {
								@Override
								public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
									// Caching first means later rows for this URL hit the cache
									// even if this row now shows another channel.
									AppConstants.CHANNEL_IMAGE_CACHE.put(channelInfo.m_sStreamIcon, bitmap);
									Drawable background = new BitmapDrawable(activity.getResources(), bitmap);
									// The holder is captured at request time; the logo is only set
									// if the row still shows the channel it was requested for.
									if (channelInfo.m_sStreamIcon.equals(holder.ivChannelLogoView.getTag())) {
										holder.ivChannelLogoView.setBackground(background);
									}
									// Removed after success, because the bitmap cache now answers
									// for this URL.
									AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(channelInfo.m_sStreamIcon);
								}

								@Override
								public void onBitmapFailed(Exception e, Drawable errorDrawable) {
									
									// The shared placeholder drawable is preferred on failure, and
									// it is applied only if the row still shows this URL.
									if(Utils.bitmapLogo != null){
										if (channelInfo.m_sStreamIcon.equals(holder.ivChannelLogoView.getTag())) {
											holder.ivChannelLogoView.setBackground(Utils.bitmapLogo);
										}
									}else {
										// Otherwise the app logo is scaled to the logo slot
										// dimensions; for example, a 680 × 180 px logo with a 340
										// × 90 px slot gives scales of 0.5 and 0.5.
										Bitmap resizedLogo = BitmapFactory.decodeResource(activity.getResources(), R.drawable.logo);

										Float width = Float.valueOf(activity.getResources().getDimensionPixelOffset(R.dimen.img_size_170dp));
										Float height = Float.valueOf(activity.getResources().getDimensionPixelSize(R.dimen.img_size_45dp));
										Float scaleWidth = width / resizedLogo.getWidth();
										Float scaleHeight = height / resizedLogo.getHeight();
										
										Matrix mtx = new Matrix();
										mtx.postScale(scaleWidth, scaleHeight);
										
										// Makes a scaled, filtered copy of the entire decoded logo
										// using the matrix above.
										Bitmap scaledBitmap = Bitmap.createBitmap(resizedLogo, 0, 0, resizedLogo.getWidth(), resizedLogo.getHeight(), mtx, true);
										
										
										if (channelInfo.m_sStreamIcon.equals(holder.ivChannelLogoView.getTag())) {
											holder.ivChannelLogoView.setBackground(new BitmapDrawable(activity.getResources(), scaledBitmap));
										}
										// Caching the fallback under the failed URL stops later
										// rows from requesting it again.
										AppConstants.CHANNEL_IMAGE_CACHE.put(channelInfo.m_sStreamIcon, scaledBitmap);
										AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(channelInfo.m_sStreamIcon);
									}
								}

								@Override
								public void onPrepareLoad(Drawable placeHolderDrawable) {

								}
							});
					if (channelInfo.m_sStreamIcon != null && !channelInfo.m_sStreamIcon.isEmpty()) {
						// The load is sized by the same two dimension resources as the fallback
						// and reports to the Target stored just above.
						Utils.loadImageInto(activity, channelInfo.m_sStreamIcon, activity.getResources().getDimensionPixelOffset(R.dimen.img_size_170dp), activity.getResources().getDimensionPixelOffset(R.dimen.img_size_45dp), AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(channelInfo.m_sStreamIcon));
					}

				}
			}
		}else{
			// With no icon URL, the shared placeholder is shown only when it has been created.
			if(Utils.bitmapLogo != null) {
				holder.ivChannelLogoView.setBackground(Utils.bitmapLogo);
			}
		}

		// Empty strings are set explicitly so that recycled rows do not keep another channel's
		// number or name.
		if (channelInfo.m_sTvNum != null && !channelInfo.m_sTvNum.isEmpty()){
			holder.tvChannelNumberView.setText(channelInfo.m_sTvNum);
		}else{
			holder.tvChannelNumberView.setText("");
		}

		if (channelInfo.m_sTvName != null && !channelInfo.m_sTvName.isEmpty()){
			holder.tvChannelNameView.setText(channelInfo.m_sTvName);
		}else{
			holder.tvChannelNameView.setText("");
		}

		// The programme title comes from the topic at the channel's current topic index in
		// m_arrItemTopic.
		String sEpgText = channelInfoList.get(iPosition).m_arrItemTopic.get(channelInfoList.get(iPosition).getCurrentTopicIndex()).m_sTitle;
		if (sEpgText != null && sEpgText != ""){
			// Set EPG text
			holder.tvActualEPG.setText(sEpgText);
		}else{
			// Clear the EPG
			holder.tvActualEPG.setText("");
		}

		// Favorite state is matched by channel number string, so channels sharing a number share
		// the mark.
		if (AppConstants.FAVORITE_CHANNEL.values.contains(channelInfo.m_sTvNum)){
			holder.ivChannelFavoriteView.setBackgroundResource(R.drawable.favorite);
		}else{
			holder.ivChannelFavoriteView.setBackgroundResource(R.drawable.favorite_normal);
		}

		return convertView;
	}

	public void setActiveMenuIndex(int iActiveMenuIndex){
		this.activeChannelIndex = iActiveMenuIndex;
	}

	/**
	 * This does not redraw the list; the new highlight appears on the next getView pass.
	 */
	public void setCurrentPlayingChannel(ChannelItem currentPlayingChannel){
		this.currentPlayingChannel = currentPlayingChannel;
	}

	public ChannelItem getCurrentPlayingChannel() {
		return currentPlayingChannel;
	}

	/**
	 * Only stored and returned; getView does not read the active index.
	 */
	public int getActiveMenuIndex() {
		return activeChannelIndex;
	}
}
