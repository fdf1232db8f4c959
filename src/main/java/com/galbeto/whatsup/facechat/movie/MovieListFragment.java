/*
 * Shows a paged list of board posts from the server in a ListView backed by MovieListAdapter, and
 * opens post details or the add screen from it. onStart and setUserVisibleHint each record one
 * flag, and call viewDidAppear, which builds the list through initUI, once the fragment is both
 * started and visible. getListBoard does a blocking fetch of one page and turns the JSON array
 * into Board objects. Stopping a scroll at the bottom fetches the next page and appends it after a
 * 500 ms delay, while a pull on the refresh layout rebuilds everything from page 0. getMovieList
 * separately loads "Movie" custom objects through RxJava into the shared MovieDataHolder, which
 * onStart empties first.
 */
package com.galbeto.whatsup.facechat.movie;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galbeto.sample.core.utils.ErrorUtils;
import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.galbeto.whatsup.facechat.R;
import com.galbeto.whatsup.facechat.model.Board;
import com.galbeto.whatsup.facechat.util.BackPressCloseHandler;
import com.galbeto.whatsup.facechat.util.BoardConnector;
import com.galbeto.whatsup.facechat.util.QBCustomObjectUtils;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.core.server.Performer;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.extensions.RxJavaPerformProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class MovieListFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String TAG = MovieListFragment.class.getSimpleName();

    /**
     * Field sorted on, newest first, when getMovieList requests custom objects.
     */
    private static final String createDateField = "created_at";
    /**
     * A new adapter is created by every initUI call; addItems appends to whichever adapter is
     * current when its delayed task runs.
     */
    private MovieListAdapter movieListAdapter;

    private int skipRecords = 0;

    private ProgressDialog progressDialog;
    /**
     * Set true when addItems schedules an append, and back to false once the posted task has added
     * the items.
     */
    private boolean mLockListView;

    private ListView moviesListView;
    private BackPressCloseHandler backPressCloseHandler;
    /**
     * Both flags must be true before viewDidAppear runs. onStart and onStop drive isStarted and
     * setUserVisibleHint drives isVisible, so whichever of the two events comes last triggers the
     * load.
     */
    private Boolean isStarted = false;
    private Boolean isVisible = false;


    private QBRequestGetBuilder builder;
    private SwipyRefreshLayout swipyRefreshLayout;
    private SharedPrefsHelper sharedPrefsHelper;
    /**
     * Index of the last page requested; initUI sets it to 0 and each stop at the bottom of the
     * list raises it by one before fetching.
     */
    private int page = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_movies_list, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The shared movie map is emptied before any load, so objects from an earlier start do not
        // remain.
        DataHolderClear();
        isStarted = true;

        // Covers the case where the visibility hint arrived before the fragment started; otherwise
        // setUserVisibleHint triggers the load later.
        if(isVisible && isStarted){
            viewDidAppear();
        }

        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        TextView addbtn = (TextView) getView().findViewById(R.id.addmovie);
        addbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addmoivestart();
            }
        });
        sharedPrefsHelper = SharedPrefsHelper.getInstance();
    }

    /**
     * This can be called before the view exists, or after it is gone. viewDidAppear() runs only
     * while the fragment is started (between onStart() and onStop()), because initUI() needs
     * getView().
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisible = isVisibleToUser;
            if(isStarted && isVisible){
                viewDidAppear();
            }

    }

    public void viewDidAppear() {
        initUI();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the flag stops later visibility changes from calling initUI once the view may
        // be gone.
        isStarted = false;
    }


    /**
     * Clears only when the map holds something, so an empty holder is left untouched.
     */
    private void DataHolderClear() {
        if (!(MovieDataHolder.getInstance().getMovieMap().isEmpty())) {
            MovieDataHolder.getInstance().clear();
        }
    }

    private void initUI() {
        page = 0;
        // This is a blocking network fetch that returns an empty list on any failure. The list
        // then starts empty rather than throwing, and a snackbar tells the user.
        final List<Board> boardList = getListBoard(0);
        moviesListView = (ListView) getView().findViewById(R.id.list_movies);
        moviesListView.setOnItemClickListener(this);

        // The adapter gets its own copy, so clearing boardList on refresh does not empty the rows
        // on screen.
        movieListAdapter = new MovieListAdapter(getActivity(), new ArrayList<>(boardList));
        moviesListView.setAdapter(movieListAdapter);

        // One-element array so the anonymous scroll listener can update the flag that onScroll
        // sets and onScrollStateChanged reads.
        final boolean[] lastitemVisibleFlag = {false};

        moviesListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loading only when scrolling stops at the bottom avoids requesting a page on
                // every intermediate scroll event. initUI() resets the page counter to 0, so each
                // stop at the bottom asks for the next page after the ones shown.
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && lastitemVisibleFlag[0]) {

                    //TODO 화면이 바닦에 닿을때 처리
                    //TODO 로딩바를 보여주고 데이터를 가져온다.
                    page = page + 1;

                    //데이터 가져오기
                    List<Board> list = getListBoard(page);
                    // Example: with page 0 shown, the first stop at the bottom fetches page 1 and
                    // the next fetches page 2, each appended after the rows already present.
                    addItems(new ArrayList<>(list));

                    // The fetch above has already returned, so the dialog covers the 500 ms until
                    // the delayed append runs. Both runnables go to the main looper with the same
                    // delay and the append was posted first, so the rows are added before the
                    // dialog is dismissed.
                    showProgressDialog(R.string.dlg_loading_opponents);
                    Handler handler = new Handler();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                        }
                    }, 500);

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                //TODO 마지막 Page 체크
                lastitemVisibleFlag[0] = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount);
            }
        });
        swipyRefreshLayout = (SwipyRefreshLayout) getView().findViewById(R.id.swipy_refresh_layout);
        swipyRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // Clears the list from the first fetch; the adapter built from its copy is then
                // replaced by the one the new initUI call creates.
                boardList.clear();
                page = 0;
                // The spinner is stopped before initUI because its fetch blocks the thread until
                // the page returns.
                swipyRefreshLayout.setRefreshing(false);
                initUI();
            }
        });
    }


    /**
     * Appends the fetched items one by one to the current adapter 500 ms later, through a Handler
     * on the calling thread's looper.
     */
    private void addItems(final ArrayList<Board> list) {
    mLockListView = true;
    Runnable run = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < list.size(); i++) {
                movieListAdapter.add(list.get(i));
            }
            mLockListView = false;
        }
    };
    Handler handler = new Handler();
    handler.postDelayed(run, 500);
}

    /**
     * The page number is sent as the "page" parameter. A connection error leaves result empty, so
     * the JSON parse below fails, and a snackbar tells the user, with a retry that rebuilds the
     * list.
     */
    private List<Board> getListBoard(int page) {
        String result = "";
        List<Board> boardList = new ArrayList<Board>();
        try {
            BoardConnector conn = new BoardConnector();
            Map<String, String> param = new HashMap<String, String>();
            // The page index goes out as its decimal string, for example page 2 as "2".
            param.put("page", Integer.toString(page));
            result = conn.getListBoard(param);
        } catch (Exception e) {
            Log.e("mk_", "board list connected error", e);
        }
        try {
            Log.d("mk_2", "[" + result + "]");
            // The response must be a top-level JSON array; anything else goes to the outer catch,
            // and the list returned stays empty.
            JSONArray jarr = new JSONArray(result);
            for (int i = 0; i < jarr.length(); i++) {
                JSONObject obj = null;
                Board board = null;
                // Each element is parsed in its own try, so an element missing a required field is
                // logged and skipped while the rest are kept.
                try {
                    obj = jarr.getJSONObject(i);
                    board = new Board();
                    board.setId(obj.getString("wr_id"));
                    board.setSubject(obj.getString("subject"));
                    board.setContent(obj.getString("content"));
                    board.setUserId(obj.getString("mb_id"));
                    board.setName(obj.getString("name"));
                    board.setDatetime(obj.getString("datetime"));
                    // "hit", "userId" and "comment" are read as integers; a value that is not
                    // numeric drops the whole element.
                    board.setHit(obj.getInt("hit"));
                    board.setFileName(obj.getString("file_name"));
                    // The "img" field fills both the user file name and the member image.
                    board.setUserfileName(obj.getString("img"));
                    board.setMbGender(obj.getString("gender"));
                    board.setMbLocation(obj.getString("location"));

                    // Coordinates are optional: if either is missing or not a number, both are set
                    // to 0.0 and the element is still kept.
                    try {
                        board.setLat(obj.getDouble("lat"));
                        board.setLon(obj.getDouble("lon"));
                        Log.e("mk_", String.valueOf(obj.getDouble("lat")) + " / " + obj.getDouble("lon"));
                    } catch (Exception e) {
                        board.setLat(0.0);
                        board.setLon(0.0);
                    }
                    Log.d("mk_", "now : " + obj.getString("mb_id"));
                    board.setMbUserId(obj.getInt("userId"));
                    board.setMbImg(obj.getString("img"));
                    board.setMbAge(obj.getString("age"));
                    board.setCommentCount(obj.getInt("comment"));
                    board.setSignature(obj.getString("signature"));
                    board.setTel(obj.getString("tel"));
                    board.setNation(obj.getString("nation"));
                    board.setProfile(obj.getString("profile"));
                    board.setStatus(obj.getString("userStatus"));
                    boardList.add(board);
                } catch (Exception e) {
                    Log.e("mk_", "board passing error", e);
                }
            }

        } catch (Exception e) {
            Log.e("mk_", "total insert error", e);
            // The retry on the snackbar runs initUI, which resets the page and rebuilds the whole
            // list.
            showSnackbarError(getView().findViewById(R.id.swipy_refresh_layout), R.string.splash_create_session_error, null,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            initUI();
                        }
                    });
        }
        return boardList;
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The clicked row's Board passes its wr_id string to ShowMovieActivity under the "id"
        // extra.
        Board board = (Board) adapterView.getItemAtPosition(position);
        Intent i = new Intent(getContext(), ShowMovieActivity.class);
        i.putExtra("id", board.getId());
        getContext().startActivity(i);
    }


    public void addmoivestart() {
        final Intent firstintent = new Intent(getContext(), AddNewMovieActivity.class);
        getContext().startActivity(firstintent);
    }


    /**
     * With progress true the progress dialog is shown first; the snackbar retry below calls this
     * with false.
     */
    private void getMovieList(boolean progress) {
        if (progress) {
            progressDialog.show();
        }
        // At most 50 objects per request, newest by creation date first.
        builder.setLimit(50);
        builder.sortDesc(createDateField);

        Performer<ArrayList<QBCustomObject>> performer = QBCustomObjects.getObjects("Movie", builder);

        Observable<ArrayList<QBCustomObject>> observable = performer.convertTo(RxJavaPerformProcessor.INSTANCE);

        // flatMap turns the single list response into a stream of separate objects, so onNext
        // receives them one at a time.
        observable.flatMap(new Func1<ArrayList<QBCustomObject>, Observable<QBCustomObject>>() {
            @Override
            public Observable<QBCustomObject> call(ArrayList<QBCustomObject> qbCustomObjects) {
                return Observable.from(qbCustomObjects);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<QBCustomObject>() {
            @Override
            public void onCompleted() {
                // Completion re-enables pull to refresh, dismisses the dialog and stops the
                // refresh spinner.
                setResultParams(true);
                MovieDataHolder.getInstance().getMovieMap();
            }

            @Override
            public void onError(Throwable e) {
                setResultParams(false);
                // Only errors this check accepts are cast to QBResponseException and shown with a
                // retry; the others are just logged.
                if (QBCustomObjectUtils.checkQBException(e)) {
                    View rootLayout = getView().findViewById(R.id.swipy_refresh_layout);
                    showSnackbarError(rootLayout, R.string.splash_create_session_error, (QBResponseException) e,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    getMovieList(false);
                                }
                            });
                } else {
                    Log.d(TAG, "onError" + e.getMessage());
                }
            }

            @Override
            public void onNext(QBCustomObject movie) {
                // Each object is wrapped as a Movie and added to the shared holder.
                MovieDataHolder.getInstance().addMovieToMap(new Movie(movie));
            }
        });
    }


    void showProgressDialog(@StringRes int messageId) {
        // The dialog is built once and reused; later calls only change its message and show it
        // again.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Returning true for the back key consumes it, so together with
                    // setCancelable(false) the user cannot close the dialog; other keys pass
                    // through.
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            };
            progressDialog.setOnKeyListener(keyListener);
        }
        progressDialog.setMessage(getString(messageId));
        progressDialog.show();
    }

    void hideProgressDialog() {
        // Does nothing if no dialog has been created yet.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    protected void showSnackbarError(View rootLayout, @StringRes int resId, QBResponseException e, View.OnClickListener clickListener) {
        // The same retry label is used for every error; e may be null, as getListBoard passes.
        ErrorUtils.showSnackbar(rootLayout, resId, e, R.string.dlg_retry, clickListener);
    }

    /**
     * enabled decides whether pull to refresh stays usable after the request ends.
     */
    private void setResultParams(boolean enabled) {
        swipyRefreshLayout.setEnabled(enabled);
        progressDialog.dismiss();
        swipyRefreshLayout.setRefreshing(false);
    }
}
