/*
 * Shows a paged, searchable list of users and hands the tapped one, with its chat room, back to
 * the calling activity. onCreateView binds the views through _outletObject and asks for page 1
 * through _getData. Each reply from User.getList is appended to mUsers, and _updateView then
 * redraws the adapter and switches between the list and the no-result view. onScroll asks for the
 * next page when the last row shows. The search button resets mUsers, mPage and mIsLoadedAll
 * before fetching again with the text in mTxtSearch. mIsLoading and mIsLoadedAll are shared by the
 * scroll handler and the fetch callback, so one request runs at a time and paging stops after an
 * empty page.
 */
package com.garronia.manager.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.garronia.manager.R;
import com.garronia.manager.component.RoundedImageView;
import com.garronia.manager.models.ChatRoom;
import com.garronia.manager.models.User;
import com.garronia.manager.my.AbstractFragment;
import com.garronia.manager.my.AppController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MemberListFragment extends AbstractFragment implements AbsListView.OnScrollListener {
    private View mRootView;
    private ListView mListView;
    /**
     * Backing list that the adapter reads through this field on every call, so assigning a new
     * list (as the search button does) switches the adapter to it.
     */
    private List<User> mUsers = new ArrayList<>();
    private UserListAdapter mAdapter;
    private Button mBtnSearch;
    private EditText mTxtSearch;
    private View mViewNoResult;

    /**
     * One-based page number sent with the next request; onScroll raises it before fetching, and
     * the No choice after a failed fetch lowers it again.
     */
    private int mPage = 1;
    private boolean mIsLoading = false;
    /**
     * Set once a page comes back empty; from then on onScroll asks for nothing more until a new
     * search clears it.
     */
    private boolean mIsLoadedAll = false;

    public MemberListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_member_list, container, false);

        _outletObject();
        _getData();

        return mRootView;
    }

    /**
     * Runs after every successful fetch, including an empty page, so a search that finds nobody
     * shows the no-result view instead of an empty list.
     */
    private void _updateView() {
        mAdapter.notifyDataSetChanged();

        if(mUsers != null && mUsers.size() > 0) {
            mViewNoResult.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        } else {
            mViewNoResult.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }
    }

    private void _outletObject() {
        mListView = (ListView) mRootView.findViewById(R.id.listView);
        mBtnSearch = (Button) mRootView.findViewById(R.id.btnSearch);
        mViewNoResult = mRootView.findViewById(R.id.viewNoResult);
        mTxtSearch = (EditText) mRootView.findViewById(R.id.txtSearch);

        mBtnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh list object rather than clear(), so the identity check in _getData drops
                // replies to requests made before this search.
                mUsers = new ArrayList<>();
                mPage = 1;
                mIsLoadedAll = false;
                _getData();
            }
        });

        mAdapter = new UserListAdapter();
        mListView.setOnScrollListener(this);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped user is found by list position, since getItemId gives 0 for every
                // row.
                final User user = mAdapter.getItem(i);
                if(user == null) {
                    return;
                }

                // Looks up this member's chat room asynchronously; on success the room and user go
                // back as extras with RESULT_OK and the hosting activity closes, and on error only
                // an alert shows and the screen stays open.
                ChatRoom.getChatRoomByMember(getActivity(), user.getUuid(), new ChatRoom.OnChatRoomResultListener() {
                    @Override
                    public void result(ChatRoom room, Error error) {
                        if(error == null) {
                            Intent intent = new Intent();
                            intent.putExtra("chat_room_metadata", room);
                            intent.putExtra("user", user);
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            getActivity().finish();
                        } else {
                            simpleAlert(error.getMessage());
                        }
                    }
                });
            }
        });

        mListView.setAdapter(mAdapter);
    }

    private void _getData() {
        // Marks a request as in flight so onScroll does not start another one; the callback clears
        // it at its end.
        mIsLoading = true;
        // A new search replaces mUsers; the answer of a request made before it is dropped.
        final List<User> requestedUsers = mUsers;

        User.getList(getActivity(), mTxtSearch.getText().toString(), mPage, new User.OnListUserListener() {
            @Override
            public void result(List<User> users, Error error) {
                if(requestedUsers != mUsers) return;
                if(error == null) {
                    if(mUsers == null) {
                        mUsers = new ArrayList<>();
                    }

                    // An empty page means there are no more users for this query; the view is
                    // still updated, so an empty first page shows the no-result view.
                    if(users.size() <= 0) {
                        mIsLoadedAll = true;
                    } else {
                        mUsers.addAll(users);
                    }

                    _updateView();
                } else {
                    // Yes retries the same mPage; No rolls it back, so scrolling asks for it again.
                    yesNoAlert(error.getMessage(), new OnDoneSimpleAlertListener() {
                        @Override
                        public void onDone() {
                            refresh(null);
                        }
                    }, new OnDoneSimpleAlertListener() {
                        @Override
                        public void onDone() {
                            mPage--;
                        }
                    });
                }

                mIsLoading = false;
            }
        });
    }

    @Override
    public void refresh(View view) {
        _getData();
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if(mIsLoading || mIsLoadedAll) {
            return;
        }

        // lastItem is one past the last visible row; with 20 rows and rows 12 to 19 showing,
        // 12 + 8 = 20 equals totalItemCount.
        int lastItem = firstVisibleItem + visibleItemCount;
        if(lastItem == 0) { // Nothing is visible yet
            return;
        }

        if(lastItem == totalItemCount ) {
            if(mIsLoading == false) { // Load the next page once the last row is visible
                // The page number is raised before the request, so with page 1 shown this asks for
                // page 2 and its users are appended below.
                mPage++; _getData();
            }
        }
    }

    private class UserListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Calendar mTodayDate = Calendar.getInstance();
        private Calendar mYesterdayDate = Calendar.getInstance();
        private SimpleDateFormat mDateMonthFormatter;
        private SimpleDateFormat mHourMinFormatter;

        public UserListAdapter() {
            mYesterdayDate.add(Calendar.DATE, -1);

            mDateMonthFormatter = new SimpleDateFormat("d MMM");
            mHourMinFormatter = new SimpleDateFormat("hh:mm a");

            mInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            if(mUsers == null) return 0;

            return mUsers.size();
        }

        @Override
        public User getItem(int i) {
            return mUsers.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A newly inflated row gets a holder and the bold name font once; a recycled row takes
            // the holder stored in its tag.
            if(view == null) {
                view = mInflater.inflate(R.layout.cell_member_item, viewGroup, false);

                holder = new ViewHolder();

                holder.img = (RoundedImageView) view.findViewById(R.id.img);
                holder.lblName = (TextView) view.findViewById(R.id.lblName);

                holder.lblName.setTypeface(AppController.getInstance().getTfBold());
            } else {
                holder = (ViewHolder) view.getTag();
            }

            User user = getItem(i);
            holder.lblName.setText(user.getName() + " " + user.getLastname());

            // The default image is set on every bind, so a recycled row does not keep the previous
            // user's picture while the new one loads; users without an image get the local user
            // drawable as a bitmap instead of a URL.
            holder.img.setDefaultImageResId(R.drawable.user);

            if(user.getImage() != null) {
                holder.img.setImageUrl(user.getImage().mediumURL, AppController.getInstance().getImageLoader());
            } else {
                holder.img.setLocalImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.user));
            }

            // The holder is stored after binding; for a newly inflated view this is the first time
            // it is attached.
            view.setTag(holder);

            return view;
        }


        private class ViewHolder {
            public RoundedImageView img;
            public TextView lblName;
        }
    }
}
