/*
 * Shows one newsfeed item with its title, creation date, linkified body and a list of attachment
 * links. The item is chosen by a sticky MessageDisplayNewsItem. Because the fragment registers
 * sticky in onResume, the last posted id arrives on each resume and is looked up in the
 * application's NewsfeedManager.
 */
package com.tallabex.arcangel;

import android.app.Fragment;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallabex.arcangel.arcangelapi.Model;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FragmentNewsItem extends Fragment {

    public static final String FRAGMENT_TAG = "newsitem";
    private View mRootView;

    private TextView mTitle;
    private TextView mDate;
    private TextView mBody;
    private TextView mAttachmentsTitle;
    private LinearLayout mAttachmentsContainer;
    private ArcAngel mApp;

    /**
     * Carries the id of the item to show; posted sticky, it reaches the fragment the next time it
     * resumes.
     */
    public static class MessageDisplayNewsItem {
        public String mId;
        public MessageDisplayNewsItem(String id) {
            mId = id;
        }
    }

    private EventBus mBus = EventBus.getDefault();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_news_item, container, false);

        mTitle = (TextView) mRootView.findViewById(R.id.fragment_news_item_title);
        mDate = (TextView) mRootView.findViewById(R.id.fragment_news_item_date);
        mBody = (TextView) mRootView.findViewById(R.id.fragment_news_item_body);
        mAttachmentsTitle = (TextView) mRootView.findViewById(R.id.fragment_news_item_attachments_header);
        mAttachmentsContainer = (LinearLayout) mRootView.findViewById(R.id.fragment_news_item_attachments_container);
        mApp = (ArcAngel) getActivity().getApplication();

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mBus.registerSticky(this);

    }

    @Override
    public void onPause() {
        mBus.unregister(this);
        super.onPause();
    }


    /**
     * Fills the views found in onCreateView, so that method must have run first; each message
     * fully redraws the screen.
     */
    public void onEventMainThread(MessageDisplayNewsItem msg) {
        Model.Notification item = mApp.mNewsfeedManager.getNewsfeedItem(msg.mId);


        mTitle.setText(item.title);
        mDate.setText(new SimpleDateFormat("yyyy-MM-dd h:mm:ss a", Locale.getDefault()).format(item.createdAt));
        mBody.setText(item.body);
        Linkify.addLinks(mBody, Linkify.ALL);
        // Old attachment rows are removed first so repeated messages do not stack them. The
        // section is hidden when attachments is null, empty, or starts with an empty string, as in
        // [""].
        mAttachmentsContainer.removeAllViews();
        if ((item.attachments == null) || (item.attachments.size() == 0) ||(item.attachments.get(0).equals(""))) {
            mAttachmentsTitle.setVisibility(View.GONE);
            mAttachmentsContainer.setVisibility(View.GONE);
        } else {
            mAttachmentsTitle.setVisibility(View.VISIBLE);
            mAttachmentsContainer.setVisibility(View.VISIBLE);
            for (String link : item.attachments) {
                LinearLayout newView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.fragment_news_item_attachment_row, mAttachmentsContainer, false);
                TextView attachment = (TextView) newView.findViewById(R.id.attachment_body);
                TextView warning = (TextView) newView.findViewById(R.id.attachment_warning);
                attachment.setText(link);
                // The check is case-sensitive: "a.png" hides the warning, while "a.PNG" or "a.pdf"
                // leave it as the layout sets it.
                if (link.endsWith(".png") || link.endsWith(".mp4") || link.endsWith(".jpg")) {
                    warning.setVisibility(View.INVISIBLE);
                }
                Linkify.addLinks(attachment, Linkify.ALL);
                mAttachmentsContainer.addView(newView);
            }
        }
    }
}
