/*
 * Lets the user pick which stream a newly placed widget follows. onCreate takes the first widget
 * id from the launching intent and checks for a session. It then starts a StreamLoader, which
 * fetches personal collections in the background and, for business-plan sessions, also team
 * collections and team tags. From these it builds a sectioned list adapter. A click saves the
 * chosen stream id as the widget's category, marks the widget configured and downloading, starts
 * an update task, returns RESULT_OK with the widget id and finishes. A failed or empty load is
 * retried once, then the activity shows an error and finishes.
 */
package com.welvavia.feedly.widget;

import android.app.Activity;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavia.feedly.R;

import java.util.ArrayList;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedlyWidgetConfigure extends ListActivity {

    private static final Logger sLog = Logger.getLogger("widget.cfg");

    /**
     * Holds INVALID_APPWIDGET_ID until onCreate reads an id from the intent. The click handler,
     * refreshWidget and the result intent all use this field.
     */
    private int mWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Runs before any HttpUtil.doRequest, which StreamLoader issues later from the background.
        HttpUtil.init(this);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // With no extras, or no ids below, onCreate returns before any layout, listener or loader
        // is set up.
        if (extras == null) {
            return;
        }

        int[] appWidgetIds = FeedlyWidgetUtils.getAppWidgetIds(intent);

        if (appWidgetIds == null || appWidgetIds.length == 0) {
            return;
        }

        // Only the first id is configured; any further ids in the array are ignored.
        mWidgetId = appWidgetIds[0];
        setContentView(R.layout.appwidget_configure);

        getListView().setTextFilterEnabled(true);

        // The session is checked here on the main thread only to gate the screen. StreamLoader
        // fetches it again in the background. Without one, the toast shows and no loader starts.
        final SessionInfo session = RemoteViewUtils.getSession(getApplicationContext());
        if (session == null) {
            Toast.makeText(getApplicationContext(), "Please login in the app first", Toast.LENGTH_SHORT).show();
            return;
        }

        if (session.isBusinessPlan()) {
            setTitle("Select a Feed or a Board");
        } else {
            setTitle("Select Feed");
        }

        // Header rows are disabled through CustomAdapter.isEnabled, so a click lands on a
        // StreamInfo row and the cast holds. Its fId is saved as the category before refreshWidget
        // runs.
        getListView().setOnItemClickListener((parent, view, position, id) -> {
            FeedlyWidgetData widgetData = FeedlyWidgetData.getWidgetData(getApplicationContext(), mWidgetId);
            StreamInfo item = (StreamInfo) parent.getAdapter().getItem(position);
            widgetData.setCategory(item.fId);
            refreshWidget();
        });

        // Passing true gives the first load one second attempt if it fails or comes back empty.
        new StreamLoader(true).execute();
    }

    /**
     * Sets the SPLASH card and ENTRIES_DOWNLOADING state before registering the id. This way the
     * update task and later scheduled jobs find a configured widget in a known starting state.
     */
    private void refreshWidget() {
        FeedlyWidgetData widgetData = FeedlyWidgetData.getWidgetData(getApplicationContext(), mWidgetId);
        widgetData.setCardType(ECardType.SPLASH);
        widgetData.setState(EWidgetState.ENTRIES_DOWNLOADING);
        FeedlyWidgetData.addConfiguredWidgetId(getApplicationContext(), mWidgetId);

        // The update task runs asynchronously. The job scheduler is started only from its
        // onPostExecute, after this first update completes.
        new FeedlyWidgetUpdaterTask(FeedlyWidgetConfigure.this, mWidgetId, false) {
            @Override
            protected void onPostExecute(Boolean result) {
                FeedlyWidgetProvider.startJobScheduler(FeedlyWidgetConfigure.this.getApplicationContext());
            }
        }.execute();

        // The widget host expects RESULT_OK together with EXTRA_APPWIDGET_ID to keep the newly
        // placed widget.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
        setResult(RESULT_OK, resultValue);

        finish();
    }

    /**
     * Equality and hash use only fId, so two rows with the same id but different labels compare
     * equal. toString returns the label, which getView shows as the row text.
     */
    private static class StreamInfo {
        String fId;
        String fLabel;

        public StreamInfo(String id, String label) {
            this.fId = id;
            this.fLabel = label;
        }

        @Override
        public String toString() {
            return fLabel;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof StreamInfo) {
                return fId.equals(((StreamInfo)o).fId);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return fId.hashCode();
        }
    }

    /**
     * Keeps StreamInfo rows and String section headers in one raw list. sectionHeader records the
     * positions of the headers so each position can be typed. Example: adding a header, then All,
     * then two feeds records {0}, and positions 1 to 3 are items.
     */
    private static class CustomAdapter extends BaseAdapter {

        private static final int TYPE_ITEM = 0;
        private static final int TYPE_SEPARATOR = 1;

        private ArrayList mData = new ArrayList();
        private LayoutInflater mInflater;

        private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

        public CustomAdapter(Context context) {
            mInflater = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addItem(final StreamInfo item) {
            mData.add(item);
            notifyDataSetChanged();
        }

        public void addSectionHeaderItem(final String item) {
            mData.add(item);
            // Records the index of the header just appended; after three earlier entries this adds
            // position 3.
            sectionHeader.add(mData.size() - 1);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            // Matches the two layouts, TYPE_ITEM and TYPE_SEPARATOR, so a recycled view is only
            // handed back for its own type.
            return 2;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public boolean isEnabled(int position) {
            // Headers return false here, which makes them unclickable.
            return getItemViewType(position) == TYPE_ITEM;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            int type = getItemViewType(position);

            // A new view is inflated per type and its TextView cached in a ViewHolder tag.
            // Recycled views reuse that cached holder.
            if (convertView == null) {
                holder = new ViewHolder();
                switch (type) {
                    case TYPE_ITEM:
                        convertView = mInflater.inflate(R.layout.configure_stream_item, null);
                        holder.textView = convertView.findViewById(R.id.streamItem);
                        break;
                    case TYPE_SEPARATOR:
                        convertView = mInflater.inflate(R.layout.configure_separator, null);
                        holder.textView = convertView.findViewById(R.id.separator);
                        break;
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            // Both kinds of entry render through toString: the label for StreamInfo, the text
            // itself for a header String.
            holder.textView.setText(mData.get(position).toString());
            return convertView;
        }

        public static class ViewHolder {
            public TextView textView;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returns false because header rows are disabled, as isEnabled reports.
            return false;
        }
    }

    /**
     * doInBackground builds the adapter off the main thread. onPostExecute installs it, or handles
     * failure, on the main thread.
     */
    private class StreamLoader extends AsyncTask<Void, Void, CustomAdapter> {

        /**
         * True only for the loader started by onCreate; the retry loader is created with false.
         */
        private final boolean fRetry;

        public StreamLoader(boolean retry) {
            this.fRetry = retry;
        }

        @Override
        protected CustomAdapter doInBackground(final Void... params) {

            CustomAdapter adapter;

            try {
                SessionInfo session = RemoteViewUtils.getSession(getApplicationContext());
                adapter = new CustomAdapter(getApplicationContext());

                // get personal feeds
                RemoteRequest req = new RemoteRequest();
                req.setAuthRequired(true);
                req.setMethod(RemoteRequest.EMethod.GET);
                req.setOutputFormat(RemoteRequest.EOutputFormat.STRING);
                req.setSession(session);

                // The ck parameter carries the current time in milliseconds, so each request URL
                // differs from the previous one.
                req.setUrl("https://api.feedly.com/v3/collections?ck=" + System.currentTimeMillis());
                String data = HttpUtil.doRequest(req).getString();
                JSONArray personalFeeds = new JSONArray(data);

                // The personal section appears only when at least one collection comes back. Its
                // header is added only for business plans, where other sections follow.
                if (personalFeeds.length() > 0) {
                    if (session.isBusinessPlan()) {
                        adapter.addSectionHeaderItem("Personal Feeds");
                    }

                    // A synthetic All row for the global.all category always leads the personal
                    // section.
                    StreamInfo firstItemAll = new StreamInfo("user/-/category/global.all", "All");
                    adapter.addItem(firstItemAll);

                    // The loop bound `i <= length() - 1` is the same as `i < length()`, so every
                    // collection is added once in response order.
                    for (int i = 0; i <= personalFeeds.length() - 1; i++) {
                        JSONObject elem = personalFeeds.getJSONObject(i);
                        // getString throws JSONException if id or label is missing, which aborts
                        // the whole load into the catch below.
                        StreamInfo curItem = new StreamInfo(elem.getString("id"),
                                elem.getString("label"));
                        adapter.addItem(curItem);
                    }
                }

                if (session.isBusinessPlan()) {
                    // get team feeds
                    RemoteRequest teamFeedsReq = new RemoteRequest();
                    teamFeedsReq.setAuthRequired(true);
                    teamFeedsReq.setMethod(RemoteRequest.EMethod.GET);
                    teamFeedsReq.setOutputFormat(RemoteRequest.EOutputFormat.STRING);
                    teamFeedsReq.setSession(session);

                    teamFeedsReq.setUrl("https://api.feedly.com/v3/enterprise/collections?ck=" +
                            System.currentTimeMillis());
                    String teamFeedsData = HttpUtil.doRequest(teamFeedsReq).getString();

                    JSONArray teamFeeds = new JSONArray(teamFeedsData);

                    // Team collections get their own header plus a synthetic All row for
                    // global.enterprise, but only when the list is non-empty.
                    if (teamFeeds.length() > 0) {
                        adapter.addSectionHeaderItem("Team Feeds");

                        StreamInfo enterpriseFirstFeed =
                                new StreamInfo("user/-/category/global.enterprise", "All");
                        adapter.addItem(enterpriseFirstFeed);

                        for (int i = 0; i <= teamFeeds.length() - 1; i++) {
                            JSONObject elem = teamFeeds.getJSONObject(i);
                            StreamInfo curItem = new StreamInfo(elem.getString("id"),
                                    elem.getString("label"));
                            adapter.addItem(curItem);
                        }
                    }

                    // get team boards
                    RemoteRequest teamBoardsReq = new RemoteRequest();
                    teamBoardsReq.setAuthRequired(true);
                    teamBoardsReq.setMethod(RemoteRequest.EMethod.GET);
                    teamBoardsReq.setOutputFormat(RemoteRequest.EOutputFormat.STRING);
                    teamBoardsReq.setSession(session);

                    teamBoardsReq.setUrl("https://api.feedly.com/v3/enterprise/tags?ck=" +
                            System.currentTimeMillis());
                    String teamBoardsData = HttpUtil.doRequest(teamBoardsReq).getString();

                    JSONArray teamBoards = new JSONArray(teamBoardsData);

                    // Team tags follow the same pattern, led by an All row for the
                    // global.enterprise tag.
                    if (teamBoards.length() > 0) {
                        adapter.addSectionHeaderItem("Team Boards");

                        StreamInfo enterpriseFirstBoard =
                                new StreamInfo("user/-/tag/global.enterprise", "All");
                        adapter.addItem(enterpriseFirstBoard);

                        for (int i = 0; i <= teamBoards.length() - 1; i++) {
                            JSONObject elem = teamBoards.getJSONObject(i);
                            StreamInfo curItem = new StreamInfo(elem.getString("id"),
                                    elem.getString("label"));
                            adapter.addItem(curItem);
                        }
                    }
                }
            } catch (Exception e) {
                sLog.e("error configuring widget", e);
                // Any failure discards the adapter, even if some sections were already added, so
                // onPostExecute treats it as a failed load.
                adapter = null;
            }

            return adapter;
        }

        @Override
        protected void onPostExecute(CustomAdapter result) {
            // An empty adapter counts as failure too. For example, a non-business account with no
            // collections yields zero rows and goes to the retry branch.
            if (result != null && !result.isEmpty()) {
                setListAdapter(result);
                getListView().setVisibility(View.VISIBLE);
                // The progress bar is hidden only on success; on the error path the activity
                // finishes instead.
                findViewById(R.id.appwidget_progressBar).setVisibility(View.GONE);
            } else {
                // onCreate passes true here, so a failed or empty load is tried once more. Only the
                // non-retry loader shows the error and finishes.
                if (fRetry) {
                    new StreamLoader(false).execute();
                    return;
                }
                Activity ctx = FeedlyWidgetConfigure.this;
                Toast.makeText(ctx, ctx.getString(R.string.appwidget_cfg_err_cat), Toast.LENGTH_LONG).show();
                finish(); // give up
            }

        }
    }
}
