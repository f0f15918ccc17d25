/*
 * Shows a flat list of lessons, either the user's favorites or the results of a keyword search
 * that can be limited to one package group. The intent extras "list_type", "keyword" and
 * "package_group_id" set which list it shows. loadData runs an AsyncTask that queries the database
 * on a background thread and builds a DetailedListAdapter. When the task finishes, it puts the
 * adapter into the ListView and swaps the spinner for the list, and a newer load makes any older
 * one's result be dropped. Submitting the toolbar SearchView sets mKeyword and reloads. Tapping a
 * row opens DetailActivity for a result, and the favorite flag it returns is written into the
 * tapped summary and passed on to this activity's own caller.
 */
package ralvivex.com.activity;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ralvivex.com.R;
import ralvivex.com.env.Analytics;
import ralvivex.com.env.DBHelper;
import ralvivex.com.model.DetailedLessonSummary;
import ralvivex.com.model.LessonSummary;

public class DetailedListActivity extends CommonActivity {
    private static final String LOG_TAG
            = "DetailedListActivity";
    /**
     * Request code for DetailActivity; onActivityResult acts only on results that carry it.
     */
    private static final int FAVORITE_CHANGED = 1234;

    public static final int LIST_TYPE_ALL = 0;
    public static final int LIST_TYPE_FAVORITE = 1;

    /** 一覧のタイプ。 */
    private int mListType;

    /**
     * 検索キーワード。
     * 検索条件が指定されなかった場合は空文字列とする。
     */
    private String mKeyword;
    /** 検索対象のパッケージグループID。負の場合は全体を検索する。 */
    private int mPackageGroupId;

    private ListView mListView;
    private ProgressBar mSpinner;
    private SearchView mSearchView;

    /** 表示中の一覧データを保持する。 */
    private DetailedListAdapter mAdapter;
    /** 読み込み中の非同期タスクを保持する。 */
    private AsyncTask<Void, Void, DetailedListAdapter> mLoadingTask;

    /** 選択されたレッスン概要。お気に入りの変更を反映するために保持する。 */
    private LessonSummary mSummaryCache;

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        Intent intent = getIntent();
        mListType = intent.getIntExtra("list_type", LIST_TYPE_ALL);
        mKeyword = intent.getStringExtra("keyword");
        mPackageGroupId = intent.getIntExtra("package_group_id", -1);
        // Setting mKeyword to an empty string here lets later code test mKeyword.length() without
        // a null check. Because of the trim, "  pasta " becomes "pasta" and a keyword of only
        // spaces counts as no keyword.
        if(mKeyword == null) {
            mKeyword = "";
        }else {
            mKeyword = mKeyword.trim();
        }

        setContentView(R.layout.detailed_list_activity);

        // ツールバーの設定。
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // お気に入りの場合は初期状態を閉じている。
        // 検索の場合は、初期状態を開いている。
        mSearchView = new SearchView(this);
        // The SearchView is built here rather than from the menu, so it exists before loadData's
        // onPreExecute calls setQuery; onCreateOptionsMenu later installs this same instance as
        // the action view.
        mSearchView.setSubmitButtonEnabled(true);
        if (mListType == LIST_TYPE_FAVORITE) {
            mSearchView.setIconified(true);
            mSearchView.setIconifiedByDefault(true);
        } else {
            mSearchView.setIconified(false);
            mSearchView.setIconifiedByDefault(false);
        }

        // フォーカスが外れた場合は、入力内容を現在のキーワードに戻す。
        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When focus leaves without a submit, typed text is put back to mKeyword, so the
                // field keeps showing the keyword of the list on screen.
                if (!hasFocus) {
                    mSearchView.setQuery(mKeyword, false);
                }
            }
        });

        // With a keyword already given, or in favorites mode, focus moves to a dummy view so the
        // field does not start focused; an empty search keeps focus in the field.
        if (mKeyword.length() > 0 || mListType == LIST_TYPE_FAVORITE) {
            mSearchView.clearFocus();
            View view = findViewById(R.id.focus_dummy);
            view.requestFocus();
        }

        // スピナーの設定。
        mSpinner = findViewById(R.id.spinner);

        mListView = findViewById(R.id.listview);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position
                    , final long id
            ) {
                // getItem returns null only for the single placeholder row that the adapter shows
                // when its list is empty.
                DetailedLessonSummary item = mAdapter.getItem(position);
                // メッセージ表示の項目は対象外。
                if (item == null) {
                    return;
                }
                LessonSummary lesson = item.lessonSummary;
                // This is the same object held in the adapter's list, so onActivityResult can
                // change its favorite flag in place.
                mSummaryCache = lesson;
                Analytics.sendEvent(getApplication(), "Lesson", lesson.title.toString());
                Intent intent = new Intent(DetailedListActivity.this, DetailActivity.class);
                intent.putExtra("lesson_id", lesson.lessonId);
                intent.putExtra("lesson_title", lesson.title);
                // Started for a result so that a favorite change made on the detail screen comes
                // back through onActivityResult.
                DetailedListActivity.this.startActivityForResult(intent, FAVORITE_CHANGED);
            }
        });

        // ActionBarの設定。
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        loadData();

        Analytics.sendScreenName(getApplication(), mListType == LIST_TYPE_FAVORITE ?
                "Favorite Screen" : "Search List Screen");
    }

    @Override
    public boolean isBillingEnabled() {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuItem item = menu.add(Menu.NONE, R.string.search_title
                , Menu.NONE, R.string.search_title).setIcon(R.drawable.ic_search);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        // The instance set up in onCreate becomes the action view, so its iconified state and
        // focus listener carry over.
        MenuItemCompat.setActionView(item, mSearchView);

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                // Clearing focus fires the focus listener, which writes the old keyword back; when
                // the keyword changes, loadData's onPreExecute then writes the new one.
                mSearchView.clearFocus();
                String keyword;
                if (query == null) {
                    keyword = "";
                }else {
                    keyword = query.trim();
                }
                // A blank submission is consumed without reloading, so the current list stays.
                if (keyword.length() == 0) {
                    return true;
                }
                // Resubmitting the keyword already shown neither reloads nor sends an analytics
                // event.
                if (!keyword.equals(mKeyword)) {
                    mKeyword = keyword;
                    loadData();
                    Analytics.sendEvent(getApplication(), "Search", mKeyword);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String s) {
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // mSummaryCache is set only by the row click listener, so a result that arrives before any
        // row has been tapped is ignored.
        if (requestCode == FAVORITE_CHANGED && resultCode == RESULT_OK && data != null
                && mSummaryCache != null
        ) {
            int lessonId = data.getIntExtra("lesson_id", -1);
            boolean isFavorite = data.getBooleanExtra("favorite", false);
            // 該当のアイテムが見つかった場合は、
            if (lessonId == mSummaryCache.lessonId) {
                mSummaryCache.favorite = isFavorite;
                // アダプタへも更新をかける。
                mAdapter.notifyDataSetChanged();
            }
            // The lesson id and flag are passed to this activity's caller; ListActivity starts
            // this screen with its own FAVORITE_CHANGED code and handles them the same way.
            Intent intent = new Intent();
            intent.putExtra("lesson_id", lessonId);
            intent.putExtra("favorite", isFavorite);
            setResult(RESULT_OK, intent);
        }
    }

    @Override
    public void onDestroy() {
        // After cancel, AsyncTask does not call onPostExecute, so a load still running cannot
        // touch the views once the activity is destroyed.
        if (mLoadingTask != null) {
            mLoadingTask.cancel(true);
            mLoadingTask = null;
        }
        super.onDestroy();
    }

    /**
     * Adapter for the flat list. An empty list is shown as one message row of a second view type.
     * In LIST_TYPE_ALL mode it also gives fast-scroll sections taken from the first character of
     * each title.
     */
    private class DetailedListAdapter extends BaseAdapter implements SectionIndexer {
        private LayoutInflater mInflater;
        private List<DetailedLessonSummary> mList;

        // アルファベットが切り替わった項目のindexをmapで持つ
        HashMap<String, Integer> mAZIndexer;

        // SectionIndexerで使う配列
        String[] mSections;

        public DetailedListAdapter(final List<DetailedLessonSummary> list) {
            super();
            mInflater = getLayoutInflater();
            mList = list;
            // Only the search list is indexed; for favorites mSections stays null and
            // getPositionForSection returns 0.
            if (mListType == LIST_TYPE_ALL) {
                buildIndex();
            }
        }

        // 各アルファベットの先頭アイテムのindexを保持するMapを構築する
        private void buildIndex() {
            mAZIndexer = new HashMap<String, Integer>();
            // Walking backwards lets each put overwrite with a smaller index. For titles
            // "Apple"(0), "Avocado"(1) and "Bean"(2), the map ends as A→0 and B→2. These positions
            // match contiguous sections only when the list is ordered by title.
            for (int i = mList.size() - 1; i >= 0; i--) {
                DetailedLessonSummary summary = mList.get(i);
                String title = summary.lessonSummary.title.toString();
                mAZIndexer.put(title.substring(0, 1), i);
            }
            // アルファベット表示の順番を決める
            Set<String> keys = mAZIndexer.keySet();
            // Mapから見出し文字のみを取り出す
            Iterator<String> it = keys.iterator();
            ArrayList<String> keyList = new ArrayList<String>();
            while (it.hasNext()) {
                keyList.add(it.next());
            }
            // 見出し文字のみの配列を作成
            Collections.sort(keyList);
            mSections = new String[keyList.size()];
            keyList.toArray(mSections);
        }

        @Override
        public int getCount() {
            // An empty list still reports one row, the message row. getItem, getItemId and
            // getItemViewType test the same emptiness, so they stay consistent with this count.
            return mList.size() == 0 ? 1 : mList.size();
        }

        @Override
        public DetailedLessonSummary getItem(final int position) {
            return mList.size() == 0 ? null : mList.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // The row id is the lesson id; the placeholder row gets -1.
            return mList.size() == 0 ? -1 : mList.get(position).lessonSummary.lessonId;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep the ListView from recycling a lesson row as the message row or
            // the other way round.
            return 2;
        }

        @Override
        public int getItemViewType(final int position) {
            return mList.size() > 0 ? 0 : 1;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            if(getItemViewType(position) == 0) {
                ViewHolder holder;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.detailed_lesson_summary_item, null);
                    holder = new ViewHolder();
                    holder.title = convertView.findViewById(R.id.title);
                    holder.category = convertView.findViewById(R.id.category);
                    holder.desc = convertView.findViewById(R.id.descr);
                    holder.favorite = convertView.findViewById(R.id.favorite);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                DetailedLessonSummary item = mList.get(position);

                holder.title.setText(item.lessonSummary.title);
                // For example, a group named "Basics" and a sub-package titled "Intro" show as
                // "Basics > Intro".
                holder.category.setText(item.packageGroup.name + " > " + item.subPackage.title);
                holder.desc.setText(item.lessonSummary.summary);
                holder.favorite.setVisibility(item.lessonSummary.favorite
                        ? View.VISIBLE : View.GONE
                );
            }else {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.message_list_item, null);
                }
                // The cast requires the root of message_list_item to be a TextView.
                TextView txt = (TextView) convertView;
                // The message is chosen in order. A keyword gives "no result", favorites mode
                // gives "no favorite yet", and a whole-database search with no keyword gives the
                // search prompt. A group-limited list with no keyword shows the literal "Error".
                // mKeyword is read at bind time, not load time.
                if (mKeyword.length() > 0) {
                    txt.setText(R.string.no_search_result);
                }else if (mListType == LIST_TYPE_FAVORITE) {
                    txt.setText(R.string.no_favorite_yet);
                } else {
                    if (mPackageGroupId < 0) {
                        txt.setText(R.string.search_message);
                    } else {
                        txt.setText("Error");
                    }
                }
            }
            return convertView;
        }

        // SectionIndexer implementations

        // "選択されたセクションの先頭項目のポジションを返す"
        @Override
        public int getPositionForSection(final int section) {
            if (mSections == null) {
                return 0;
            }
            // The fast scroller passes an index into mSections, which maps through mAZIndexer to
            // the first row of that section.
            return mAZIndexer.get(mSections[section]);
        }

        // "セクションと位置との対応付け"
        @Override
        public int getSectionForPosition(final int position) {
            // Always 0, so the scroller always reports the first section whatever the scroll
            // position.
            return 0;
        }

        // "セクションインデックスの配列を返す"
        @Override
        public Object[] getSections() {
            return mSections;
        }

        /** Viewの使い回しに使う領域。 */
        class ViewHolder {
            TextView title;
            TextView category;
            TextView desc;
            ImageView favorite;
        }
    }

    /**
     * データを読み込む。
     */
    private void loadData() {

        // Cancelling the previous task, together with the mLoadingTask == this check in
        // onPostExecute, drops an older result even if it has already finished.
        if (mLoadingTask != null) {
            mLoadingTask.cancel(true);
        }
        mLoadingTask = new AsyncTask<Void, Void, DetailedListAdapter>() {

            @Override
            protected void onPreExecute() {

                ActionBar actionBar = getSupportActionBar();
                // The title shows the keyword, or the list's default title when there is none.
                if (mKeyword.length() > 0) {
                    actionBar.setTitle(mKeyword);
                } else {
                    actionBar.setTitle(mListType == LIST_TYPE_FAVORITE
                            ? R.string.main_favorite_title : R.string.main_lookup_title
                    );
                }

                mSearchView.setQuery(mKeyword, false);
                // 進行状況を表示。
                mSpinner.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
                super.onPreExecute();
            }

            @Override
            protected DetailedListAdapter doInBackground(final Void... params) {
                // Runs off the UI thread. The adapter, including buildIndex, is built here, so
                // sorting the sections also stays off the UI thread.
                SQLiteDatabase db = DBHelper.getInstance(DetailedListActivity.this).getWritableDatabase();

                // Favorites mode returns all favorites or only those matching the keyword. Search
                // mode with no keyword returns an empty list, which shows a message. With a
                // keyword, a negative group id searches everything and any other id searches only
                // that group.
                if (mListType == LIST_TYPE_FAVORITE) {
                    // お気に入りが対象の場合。
                    if (mKeyword.length() == 0) {
                        // お気に入りはすべての場合。
                        return new DetailedListAdapter(
                                DetailedLessonSummary.loadFavoriteList(db)
                        );
                    } else {
                        // キーワードで絞り込む場合。
                        return new DetailedListAdapter(
                                DetailedLessonSummary.loadFavoriteList(db, mKeyword)
                        );
                    }
                } else {
                    // 検索が対象の場合
                    if (mKeyword.length() == 0) {
                        return new DetailedListAdapter(new ArrayList<DetailedLessonSummary>());
                    } else {
                        // パッケージグループが指定されていない場合は全体を検索する。
                        if (mPackageGroupId < 0) {
                            return new DetailedListAdapter(
                                    DetailedLessonSummary.loadList(db, mKeyword)
                            );
                        }else {
                            return new DetailedListAdapter(
                                    DetailedLessonSummary.loadList(db, mKeyword, mPackageGroupId)
                            );
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(final DetailedListAdapter result) {
                super.onPostExecute(result);
                // Only the most recent task that was not cancelled applies its result.
                if (mLoadingTask == this && !isCancelled()) {
                    mSearchView.setQuery(mKeyword, false);

                    mAdapter = result;
                    mListView.setAdapter(mAdapter);
                    // 一覧を表示。
                    mSpinner.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                    anim.setDuration(250);
                    mListView.startAnimation(anim);
                    // Clearing this marks that no load is running, so onDestroy has nothing to
                    // cancel.
                    mLoadingTask = null;
                    if (mListType == LIST_TYPE_ALL) {
                        // Fast scroll turns on above 50 rows. getCount includes the placeholder,
                        // so an empty result counts as 1 and leaves it off.
                        mListView.setFastScrollEnabled(mAdapter.getCount() > 50);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            mListView.setFastScrollAlwaysVisible(mAdapter.getCount() > 50);
                        }
                        // An empty search result leaves the SearchView expanded so the user can
                        // type a keyword straight away.
                        if (mSearchView != null && mKeyword.length() == 0) {
                            mSearchView.setIconified(false);
                        }
                    }else {
                        mListView.setFastScrollEnabled(false);
                    }
                }
            }
        };
        mLoadingTask.execute();
    }
}
