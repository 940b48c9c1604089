package com.garronia.manager.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.garronia.manager.R;
import com.garronia.manager.helper.BitmapHelper;
import com.garronia.manager.models.ChatMessage;
import com.garronia.manager.my.AppController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Chat bubbles: shop messages (source 1) on the right with their delivery state, customer messages
 * (source 2) on the left. The list is shared with the caller, which notifies after changing it.
 */
public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.ViewHolder> {
    private Context mContext;
    private List<ChatMessage> mMessages;
    private OnMessageActionListener mListener;
    private SimpleDateFormat mTimeFormatter = new SimpleDateFormat("d MMM HH:mm");

    public ChatMessageAdapter(Context context, List<ChatMessage> messages, OnMessageActionListener listener) {
        mContext = context;
        mMessages = messages;
        mListener = listener;
    }

    public void setMessages(List<ChatMessage> messages) {
        mMessages = messages;
    }

    @Override
    public int getItemCount() {
        if (mMessages == null) return 0;

        return mMessages.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.cell_chat_message, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ChatMessage message = mMessages.get(position);
        holder.message = message;

        boolean isShop = message.getSource() == ChatMessage.SEND;
        ((LinearLayout) holder.itemView).setGravity(isShop ? Gravity.END : Gravity.START);
        holder.itemView.setAlpha(message.getIsDeleting() ? 0.5f : 1f);

        if (message.getType() == ChatMessage.TYPE_IMAGE) {
            holder.lblMessage.setVisibility(View.GONE);
            holder.imgImage.setVisibility(View.VISIBLE);
            // An unsent image exists only as a local file, so it is shown as the default image of
            // a view with no URL; a file that cannot be read leaves the placeholder.
            Bitmap localImage = message.getIsSent() == 0 ? BitmapHelper.resizeBitmap(mContext, message.getSmallImagePath(), 300, 300) : null;
            if (localImage != null) {
                holder.imgImage.setDefaultImageBitmap(localImage);
            } else {
                holder.imgImage.setDefaultImageResId(R.drawable.noimage_3column);
            }
            holder.imgImage.setImageUrl(message.getIsSent() == 0 ? null : message.getSmallImagePath(), AppController.getInstance().getImageLoader());
        } else {
            holder.imgImage.setVisibility(View.GONE);
            holder.lblMessage.setVisibility(View.VISIBLE);
            holder.lblMessage.setText(message.getMessage());
        }

        holder.lblTime.setText(mTimeFormatter.format(new Date(message.getCreated())));

        if (isShop) {
            holder.lblState.setVisibility(View.VISIBLE);
            holder.lblState.setText(_stateText(message));
        } else {
            holder.lblState.setVisibility(View.GONE);
        }
    }

    /**
     * An unsent message loaded from the store (or marked so after a failed upload) has failed;
     * one still unsent in memory is on its way.
     */
    private int _stateText(ChatMessage message) {
        if (message.getIsSent() == 0) {
            return message.getIsFromDB() ? R.string.msg_failed : R.string.msg_sending;
        }

        return message.getIsRead() == 1 ? R.string.msg_read : R.string.msg_sent;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private ChatMessage message;
        private TextView lblMessage;
        private NetworkImageView imgImage;
        private TextView lblTime;
        private TextView lblState;

        public ViewHolder(View view) {
            super(view);

            lblMessage = (TextView) view.findViewById(R.id.lblMessage);
            imgImage = (NetworkImageView) view.findViewById(R.id.imgImage);
            lblTime = (TextView) view.findViewById(R.id.lblTime);
            lblState = (TextView) view.findViewById(R.id.lblState);

            lblMessage.setTypeface(AppController.getInstance().getTfLight());
            lblTime.setTypeface(AppController.getInstance().getTfLight());
            lblState.setTypeface(AppController.getInstance().getTfLight());

            // A clickable child takes its own long presses, so each one forwards them too.
            view.setOnLongClickListener(this);
            lblMessage.setOnLongClickListener(this);
            imgImage.setOnLongClickListener(this);
            lblMessage.setOnClickListener(this);
            imgImage.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view == imgImage) {
                mListener.onImageClick(message);
            } else if (message.getType() == ChatMessage.TYPE_LOCATION) {
                mListener.onLocationClick(message);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            mListener.onLongClick(message);
            return true;
        }
    }

    public interface OnMessageActionListener {
        void onLongClick(ChatMessage message);
        void onImageClick(ChatMessage message);
        void onLocationClick(ChatMessage message);
    }
}
