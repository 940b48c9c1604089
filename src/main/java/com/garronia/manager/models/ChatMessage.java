/*
 * Holds one chat message: text, image or location content plus delivery and read flags. The
 * constructor is private, so instances come from the nested Builder. Its setters store values and
 * return the builder for chaining, and build() copies the builder fields onto a new instance.
 * After building, only the room metadata, the read flag, the from-DB flag and the deleting flag
 * can change.
 */
package com.garronia.manager.models;

import android.graphics.Bitmap;

import java.util.UUID;

public class ChatMessage {
    /**
     * Values for type; a builder made with the no-argument constructor leaves type at 0, which
     * matches none of these.
     */
    public static final int TYPE_TEXT = 1 ;
    public static final int TYPE_IMAGE = 2 ;
    public static final int TYPE_LOCATION = 3 ;

    /**
     * Values for source, telling a sent message from a received one; an unset source stays 0.
     */
    public static final int SEND = 1 ;
    public static final int RECEIVE = 2 ;

    private int type ;
    private String message ;
    private Bitmap image ;
    private int source ;
    private long created ;
    /**
     * Stored as an int, not a boolean, and passed through unchanged by both the builder and the
     * setter, so any integer is accepted.
     */
    private int isRead ;
    private String messageId ;
    private int isSent ;
    private boolean isFromDB ;
    /**
     * Separate from messageId: generateMessageId sets both to the same UUID, while id() and
     * messageId() set them independently.
     */
    private String id ;
    private String chatRoomMetadata ;
    private String largeImagePath ;
    private String mediumImagePath ;
    private String smallImagePath ;

    private int imageWidth ;
    private int imageHeight ;

    private double latitude ;
    private double longitude ;

    /**
     * Has no Builder setter, so every built message starts with false until setIsDeleting is
     * called.
     */
    private boolean isDeleting ;

    private ChatMessage() {

    }

    public String getId() {
        return id;
    }

    public String getChatRoomMetadata() {
        return chatRoomMetadata;
    }

    public void setChatRoomMetadata(String chatRoomMetadata) {
        this.chatRoomMetadata = chatRoomMetadata;
    }

    public int getType() {
        return type;
    }

    public int getSource() {
        return source;
    }

    public String getMessage() {
        return message;
    }

    public Bitmap getImage() {
        return image;
    }

    public long getCreated() {
        return created;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public int getIsSent() {
        return isSent;
    }

    public String getMessageId() {
        return messageId;
    }

    public boolean getIsFromDB() {
        return isFromDB;
    }

    public void setIsFromDB(boolean isFromDB) {
        this.isFromDB = isFromDB;
    }

    public boolean getIsDeleting() {
        return isDeleting ;
    }

    public void setIsDeleting(boolean isDeleting) {
        this.isDeleting = isDeleting ;
    }

    public String getLargeImagePath() {
        return largeImagePath ;
    }

    public String getMediumImagePath() {
        return mediumImagePath ;
    }

    public String getSmallImagePath() {
        return smallImagePath ;
    }

    public int getImageWidth() {
        return imageWidth ;
    }

    public int getImageHeight() {
        return imageHeight ;
    }

    public double getLatitude() {
        return latitude ;
    }

    public double getLongitude() {
        return longitude ;
    }

    /**
     * Each setter overwrites one field and returns this, so calls chain in any order and a later
     * call on the same field wins; for example, generateMessageId().id("x") leaves messageId as
     * the UUID but sets id to "x".
     */
    public static class Builder {
        private int type ;
        private Bitmap image ;
        private String message ;
        private int source ;
        private long created ;
        private int isRead ;
        private String messageId ;
        private int isSent ;
        private boolean isFromDB ;
        private String id ;
        private String chatRoomMetadata ;
        private String largeImagePath ;
        private String mediumImagePath ;
        private String smallImagePath ;
        private int imageWidth ;
        private int imageHeight ;
        private double latitude ;
        private double longitude ;

        public Builder() {

        }

        /**
         * The three constructors differ only in whether they preset type and source; every other
         * field starts at the Java defaults of 0, false or null.
         */
        public Builder( int type ) {
            this.type = type ;
        }

        public Builder( int type, int source ) {
            this.type = type ;
            this.source = source ;
        }

        public Builder id( String id ) {
            this.id = id ;
            return this ;
        }

        public Builder chatRoomMetadata( String chatRoomMetadata ) {
            this.chatRoomMetadata = chatRoomMetadata ;
            return this ;
        }

        public Builder type( int type ) {
            this.type = type ;
            return this ;
        }

        public Builder source( int source ) {
            this.source = source ;
            return this ;
        }

        public Builder image( Bitmap image ) {
            this.image = image ;
            return this ;
        }

        public Builder message( String message ) {
            this.message = message ;
            return this ;
        }

        public Builder created( long created ) {
            this.created = created ;
            return this ;
        }

        public Builder isRead( int isRead ) {
            this.isRead = isRead ;
            return this ;
        }

        public Builder messageId( String messageId ) {
            this.messageId = messageId ;
            return this ;
        }

        /**
         * Draws one random UUID string and uses it for both messageId and id, so the two match
         * unless one is overwritten later.
         */
        public Builder generateMessageId() {
            this.messageId = UUID.randomUUID().toString() ;
            this.id = this.messageId ;
            return this ;
        }

        public Builder isSent( int isSent ) {
            this.isSent = isSent ;
            return this ;
        }

        public Builder isFromDB( boolean isFromDB ) {
            this.isFromDB = isFromDB ;
            return this ;
        }

        public Builder largeImagePath( String largeImagePath ) {
            this.largeImagePath = largeImagePath ;
            return this ;
        }

        public Builder mediumImagePath( String mediumImagePath ) {
            this.mediumImagePath = mediumImagePath ;
            return this ;
        }

        public Builder smallImagePath( String smallImagePath ) {
            this.smallImagePath = smallImagePath ;
            return this ;
        }

        public Builder imageWidth( int width ) {
            imageWidth = width ;
            return this ;
        }

        public Builder imageHeight( int height ) {
            imageHeight = height ;
            return this ;
        }

        public Builder latitude( double latitude ) {
            this.latitude = latitude ;
            return this ;
        }

        public Builder longitude( double logitude ) {
            this.longitude = logitude ;
            return this ;
        }

        /**
         * Copies each builder field into a fresh ChatMessage, so one builder can produce several
         * independent messages. The Bitmap is copied by reference, so those messages share one
         * bitmap object. isDeleting is not part of the copy.
         */
        public ChatMessage build() {
            ChatMessage message = new ChatMessage() ;
            message.id = this.id ;
            message.chatRoomMetadata = this.chatRoomMetadata ;
            message.type = this.type ;
            message.image = this.image ;
            message.message = this.message ;
            message.source = this.source ;
            message.created = this.created ;
            message.isRead = this.isRead ;
            message.messageId = this.messageId ;
            message.isSent = this.isSent ;
            message.isFromDB = this.isFromDB ;
            message.largeImagePath = this.largeImagePath ;
            message.mediumImagePath = this.mediumImagePath ;
            message.smallImagePath = this.smallImagePath ;
            message.imageWidth = this.imageWidth ;
            message.imageHeight = this.imageHeight ;
            message.latitude = this.latitude ;
            message.longitude = this.longitude ;
            return message ;
        }
    }
}
