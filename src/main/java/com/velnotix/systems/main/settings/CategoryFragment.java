/*
 * Shows the live, movie or series categories as a list, chosen by the string argument given to
 * newInstance; clicking a row toggles its parental lock. The rows come from the matching shared
 * category list when it is already loaded, minus its first two entries. Otherwise they come from
 * an Xtream API request, whose parsed items go into this fragment's list only. Each toggle flips
 * the item's locked flag and adds or removes its category ID in the matching parental set, so the
 * lock state lives in those shared sets. The host activity must implement
 * OnFragmentInteractionListener.
 */
package com.velnotix.systems.main.settings;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.velnotix.systems.R;
import com.velnotix.systems.adapter.CategoryListAdapter;
import com.velnotix.systems.http.VolleyCallback;
import com.velnotix.systems.http.XtreamAPI;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    /**
     * Backing list for the adapter. It is mutated in place so the adapter sees changes after
     * notifyDataSetChanged.
     */
    private ArrayList<CategoryItem> arrayList = new ArrayList<>();
    /**
     * Compared case-insensitively with the live, movies and series category strings. A value
     * matching none of them leaves the list empty.
     */
    private String categoryIndicator;
    private ListView lvCategory;
    private ProgressBar progressBar;
    private CategoryListAdapter categoryListAdapter;
    /**
     * Set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    public CategoryFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the category kind in the arguments bundle, which Android restores when it recreates
     * the fragment, unlike constructor arguments.
     */
    public static CategoryFragment newInstance(String param1) {
        CategoryFragment fragment = new CategoryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            categoryIndicator = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_category, container, false);
        progressBar = view.findViewById(R.id.ID_PROGRESS);
        lvCategory = view.findViewById(R.id.ID_LIST_VIEW_CATEGORY);
        // arrayList outlives the view, so clearing it first keeps a recreated view from listing
        // every category twice.
        arrayList.clear();
        // The adapter takes its Activity from the container's context.
        categoryListAdapter = new CategoryListAdapter((Activity) container.getContext(), arrayList);
        lvCategory.setAdapter(categoryListAdapter);
        // Resets the visible rows and the selected row to normal scale over 200 ms. getChildCount
        // covers only rows currently laid out, not the whole list.
        lvCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View selectedView, int position, long id) {
                for (int i = 0; i < lvCategory.getChildCount(); i++) {
                    lvCategory.getChildAt(i).animate().scaleX(1.0f).scaleY(1.0f).setDuration(200);
                }
                selectedView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Whenever the list gains or loses focus, selection returns to the adapter's active row,
        // which is the last row clicked.
        lvCategory.setOnFocusChangeListener((view1, b) -> lvCategory.setSelection(categoryListAdapter.getActiveMenuIndex()));
        lvCategory.setOnItemClickListener((adapterView, view12, position, l) -> {
            for (int i = 0; i < lvCategory.getChildCount(); i++) {
                lvCategory.getChildAt(i).animate().scaleX(1.0f).scaleY(1.0f).setDuration(200);
            }
            // Rows copied from a shared list are the same objects, so flipping locked here also
            // changes the shared CategoryItem seen elsewhere.
            arrayList.get(position).locked = !arrayList.get(position).locked;

            // The parental set is picked by the category kind. A locked row adds its ID and an
            // unlocked one removes it, keeping the set in step with the flag.
            if (categoryIndicator.equalsIgnoreCase(getString(R.string.live_categories))) {
                if (arrayList.get(position).locked) {
                    AppConstants.LIVE_PARENTAL.values.add(arrayList.get(position).category_id);
                } else {
                    AppConstants.LIVE_PARENTAL.values.remove(arrayList.get(position).category_id);
                }
            } else if (categoryIndicator.equalsIgnoreCase(getString(R.string.movies_categories))) {
                if (arrayList.get(position).locked) {
                    AppConstants.MOVIE_PARENTAL.values.add(arrayList.get(position).category_id);
                } else {
                    AppConstants.MOVIE_PARENTAL.values.remove(arrayList.get(position).category_id);
                }
            } else if (categoryIndicator.equalsIgnoreCase(getString(R.string.series_categories))) {
                if (arrayList.get(position).locked) {
                    AppConstants.SERIES_PARENTAL.values.add(arrayList.get(position).category_id);
                } else {
                    AppConstants.SERIES_PARENTAL.values.remove(arrayList.get(position).category_id);
                }
            }

            // Marking the clicked row active lets the focus listener return to it and lets the
            // adapter redraw its state.
            categoryListAdapter.setActiveMenuIndex(position);
            categoryListAdapter.notifyDataSetChanged();
        });
        if (categoryIndicator.equalsIgnoreCase(getString(R.string.live_categories))) {
            if (AppConstants.CHANNEL_CATEGORY_LIST.size() > 0) {
                // addAll copies the references, then the first two entries are dropped: [A, B, C,
                // D] becomes [C, D]. For the live list, those two are the all and favorite entries
                // that ChannelCategoryHelper fills.
                arrayList.addAll(AppConstants.CHANNEL_CATEGORY_LIST);
                arrayList.remove(0);
                arrayList.remove(0);
                categoryListAdapter.notifyDataSetChanged();
            } else {
                // The server is asked only when the shared list is empty. The results are not
                // written back to AppConstants, so the request repeats on each new view.
                this.getLiveCategory();
            }
        } else if (categoryIndicator.equalsIgnoreCase(getString(R.string.movies_categories))) {
            if (AppConstants.MOVIE_CATEGORY_LIST.size() > 0) {
                arrayList.addAll(AppConstants.MOVIE_CATEGORY_LIST);
                arrayList.remove(0);
                arrayList.remove(0);
                categoryListAdapter.notifyDataSetChanged();
            } else {
                this.getMovieCategory();
            }
        } else if (categoryIndicator.equalsIgnoreCase(getString(R.string.series_categories))) {
            if (AppConstants.SERIES_CATEGORY_LIST.size() > 0) {
                arrayList.addAll(AppConstants.SERIES_CATEGORY_LIST);
                arrayList.remove(0);
                arrayList.remove(0);
                categoryListAdapter.notifyDataSetChanged();
            } else {
                this.getSeriesCategory();
            }
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the listener fails at attach time with a RuntimeException naming it.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference on detach stops the fragment from holding the activity
        // afterwards.
        mListener = null;
    }

    private void getLiveCategory() {
        // The spinner stays visible until one of the callbacks hides it.
        progressBar.setVisibility(View.VISIBLE);
        // requireNonNull throws if the fragment is not attached when the request starts.
        XtreamAPI.getLiveCategory(Utils.getSharePreferenceValue(Objects.requireNonNull(getContext()), "username", ""),
                Utils.getSharePreferenceValue(getContext(), "password", ""),
                Utils.getSharePreferenceValue(getContext(), "server_url", getContext().getString(R.string.base_url)),
                new VolleyCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                CategoryItem item = new CategoryItem();
                                // Missing keys fall back to an empty string or -1 here, unlike the
                                // movie and series parsers, which throw on a missing key.
                                item.category_id = (jsonObject.has("category_id") ? jsonObject.getString("category_id") : "");
                                item.category_name = (jsonObject.has("category_name") ? jsonObject.getString("category_name") : "");
                                item.parent_id = (jsonObject.has("parent_id") ? jsonObject.getInt("parent_id") : -1);
                                // A category whose ID is already in the live parental set starts
                                // out locked.
                                if (AppConstants.LIVE_PARENTAL.values.contains(item.category_id)) {
                                    item.locked = true;
                                }
                                arrayList.add(item);
                            }
                            // The spinner is hidden and the adapter refreshed only after the whole
                            // array is parsed.
                            progressBar.setVisibility(View.GONE);
                            categoryListAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            // On malformed JSON the raw response is logged. Items parsed before
                            // the failure are already in the list.
                            Log.e("Response Error", response);
                            progressBar.setVisibility(View.GONE);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Object error) {
                        Log.e("Server Error", error.toString());
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    private void getMovieCategory() {
        // The credentials and server URL are read once into locals, with the base_url string as
        // the default server.
        String currentUserName = Utils.getSharePreferenceValue(Objects.requireNonNull(getContext()), "username", "");
        String currentPassword = Utils.getSharePreferenceValue(getContext(), "password", "");
        String currentServerUrl = Utils.getSharePreferenceValue(getContext(), "server_url", getContext().getString(R.string.base_url));
        progressBar.setVisibility(View.VISIBLE);
        XtreamAPI.getAllDemandCategories(currentUserName,
                currentPassword,
                currentServerUrl,
                new VolleyCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                CategoryItem item = new CategoryItem();
                                // getString and getInt throw JSONException when a key is missing
                                // or parent_id is not numeric, which ends the loop at that entry.
                                item.category_id = jsonObject.getString("category_id");
                                item.category_name = jsonObject.getString("category_name");
                                item.parent_id = jsonObject.getInt("parent_id");
                                // A category whose ID is already in the movie parental set starts
                                // out locked.
                                if (AppConstants.MOVIE_PARENTAL.values.contains(item.category_id)) {
                                    item.locked = true;
                                }
                                arrayList.add(item);
                            }
                            progressBar.setVisibility(View.GONE);
                            categoryListAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            // Items added before the failing entry stay and are shown by this
                            // refresh, followed by a toast while the fragment is still attached.
                            progressBar.setVisibility(View.GONE);
                            categoryListAdapter.notifyDataSetChanged();
                            // The response can arrive after the fragment detaches, so the toast is
                            // shown only while a context exists.
                            if (getContext() != null)
                                Toast.makeText(getContext(), "Response Data Error!", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Object error) {
                        // A network failure hides the spinner and leaves the list as it was.
                        progressBar.setVisibility(View.GONE);
                        if (getContext() != null)
                            Toast.makeText(getContext(), "Can not connect to Server!", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Follows the same flow as the movie request, but uses the series endpoint and the series
     * parental set.
     */
    public void getSeriesCategory() {
        progressBar.setVisibility(View.VISIBLE);
        XtreamAPI.getAllSeriresCategories(Utils.getSharePreferenceValue(Objects.requireNonNull(getContext()), "username", ""),
                Utils.getSharePreferenceValue(getContext(), "password", ""),
                Utils.getSharePreferenceValue(getContext(), "server_url", getContext().getString(R.string.base_url)),
                new VolleyCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                CategoryItem item = new CategoryItem();
                                item.category_id = jsonObject.getString("category_id");
                                item.category_name = jsonObject.getString("category_name");
                                item.parent_id = jsonObject.getInt("parent_id");
                                // A category whose ID is already in the series parental set starts
                                // out locked.
                                if (AppConstants.SERIES_PARENTAL.values.contains(item.category_id)) {
                                    item.locked = true;
                                }
                                arrayList.add(item);
                            }
                            progressBar.setVisibility(View.GONE);
                            categoryListAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            progressBar.setVisibility(View.GONE);
                            categoryListAdapter.notifyDataSetChanged();
                            // The toast is shown only while a context exists, because the response
                            // may come after detach.
                            if (getContext() != null)
                                Toast.makeText(getContext(), "Response Error!", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Object error) {
                        progressBar.setVisibility(View.GONE);
                        if (getContext() != null)
                            Toast.makeText(getContext(), "Can not connect to Server!", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
        /**
         * onAttach requires the host activity to implement this before the fragment can attach.
         */
        void onFragmentInteraction(Uri uri);
    }
}
