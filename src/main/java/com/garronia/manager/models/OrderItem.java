/*
 * Holds one order line as read from the server: product identity, description, image, stock
 * counts, and the ordered price, weight and quantity. convertToObject builds an item from a JSON
 * object. Missing numbers fall to 0 (price to NaN), and missing or null strings fall to empty.
 * convertToArray applies convertToObject to each element of a JSON array. The Parcelable members
 * let an item move between Android components, and the parcel constructor and writeToParcel must
 * handle the fields in the same order.
 */
package com.garronia.manager.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderItem extends ServiceObject implements Parcelable{

    private String code;
    private int productID;
    private String name;
    private String detail;
    private CustomImage image;
    private int seq;
    private int status;
    private int category;
    private int fitImage;
    private String modified;
    private int stock;
    private int stockQuantity;
    private int inOrderQuantity;
    private int prepareShippingQuantity;
    private int shippedQuantity;
    private int orderItemID;
    private int order;
    private double price;
    private int weight;
    private int quantity;


    public OrderItem(){
    }

    /**
     * Rebuilds an item from a parcel written by writeToParcel. Each read must match the write at
     * the same position, so adding, removing or reordering a field means changing both methods
     * together; otherwise every later field is read from the wrong place.
     */
    protected OrderItem(Parcel in) {
        code = in.readString();
        productID = in.readInt();
        name = in.readString();
        detail = in.readString();
        // The image is nested as its own Parcelable and may be null, which writeParcelable and
        // readParcelable carry through. The CustomImage class loader is passed so the nested
        // object can be recreated.
        image = in.readParcelable(CustomImage.class.getClassLoader());
        seq = in.readInt();
        status = in.readInt();
        category = in.readInt();
        fitImage = in.readInt();
        modified = in.readString();
        stock = in.readInt();
        stockQuantity = in.readInt();
        inOrderQuantity = in.readInt();
        prepareShippingQuantity = in.readInt();
        shippedQuantity = in.readInt();
        orderItemID = in.readInt();
        order = in.readInt();
        price = in.readDouble();
        weight = in.readInt();
        quantity = in.readInt();
    }

    /**
     * Writes the fields in exactly the order the parcel constructor reads them, and passes the
     * flags on to the nested image.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeInt(productID);
        dest.writeString(name);
        dest.writeString(detail);
        dest.writeParcelable(image, flags);
        dest.writeInt(seq);
        dest.writeInt(status);
        dest.writeInt(category);
        dest.writeInt(fitImage);
        dest.writeString(modified);
        dest.writeInt(stock);
        dest.writeInt(stockQuantity);
        dest.writeInt(inOrderQuantity);
        dest.writeInt(prepareShippingQuantity);
        dest.writeInt(shippedQuantity);
        dest.writeInt(orderItemID);
        dest.writeInt(order);
        dest.writeDouble(price);
        dest.writeInt(weight);
        dest.writeInt(quantity);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this factory so Android can recreate single items and arrays of items
     * from a parcel.
     */
    public static final Creator<OrderItem> CREATOR = new Creator<OrderItem>() {
        @Override
        public OrderItem createFromParcel(Parcel in) {
            return new OrderItem(in);
        }

        @Override
        public OrderItem[] newArray(int size) {
            return new OrderItem[size];
        }
    };

    /**
     * Returns null for null input. Otherwise every field is set: absent numeric keys become 0
     * through optInt, and absent strings become empty through getStringValue. For example,
     * {"product_id": 5, "quantity": 2} gives productID 5, quantity 2, name "" and seq 0.
     */
    public static OrderItem convertToObject(JSONObject json){
        if(json == null)
            return null;

        OrderItem item = new OrderItem();
        item.setCode(getStringValue(json, "code"));
        item.setProductID(json.optInt("product_id"));
        item.setName(getStringValue(json, "name"));
        item.setDetail(getStringValue(json, "detail"));
        // A missing or non-object "image" makes optJSONObject return null, which is handed to
        // CustomImage.convertToObject as it is.
        item.setImage(CustomImage.convertToObject(json.optJSONObject("image")));
        item.setSeq(json.optInt("seq"));
        item.setStatus(json.optInt("status"));
        item.setCategory(json.optInt("category"));
        item.setFitImage(json.optInt("fit_image"));
        item.setModified(getStringValue(json, "modified"));
        item.setStock(json.optInt("stock"));
        item.setStockQuantity(json.optInt("stock_quantity"));
        item.setInOrderQuantity(json.optInt("in_order_quantity"));
        item.setPrepareShippingQuantity(json.optInt("prepare_shipping_quantity"));
        item.setShippedQuantity(json.optInt("shipped_quantity"));
        item.setOrderItemID(json.optInt("order_item_id"));
        item.setOrder(json.optInt("order"));
        // optDouble yields NaN, not 0, when "price" is absent or not numeric, so a price read from
        // such JSON is NaN.
        item.setPrice(json.optDouble("price"));
        item.setWeight(json.optInt("weight"));
        item.setQuantity(json.optInt("quantity"));

        return item;
    }

    /**
     * Never returns null: a null array gives an empty list. An element that is not a JSON object
     * comes back as null from optJSONObject, convertToObject then returns null, and the element is
     * skipped, so the list can be shorter than the array.
     */
    public static List<OrderItem> convertToArray(JSONArray jsonArr){
        List<OrderItem> items = new ArrayList<>();
        if(jsonArr == null)
            return items;

        for (int i = 0; i < jsonArr.length(); i++) {
            OrderItem item = OrderItem.convertToObject(jsonArr.optJSONObject(i));
            if(item != null)
                items.add(item);
        }

        return items;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getProductID() {
        return productID;
    }

    public void setProductID(int productID) {
        this.productID = productID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public CustomImage getImage() {
        return image;
    }

    public void setImage(CustomImage image) {
        this.image = image;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getFitImage() {
        return fitImage;
    }

    public void setFitImage(int fitImage) {
        this.fitImage = fitImage;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public int getStock() {
        return stock;
    }

    public void setStock(int stock) {
        this.stock = stock;
    }

    public int getStockQuantity() {
        return stockQuantity;
    }

    public void setStockQuantity(int stockQuantity) {
        this.stockQuantity = stockQuantity;
    }

    public int getInOrderQuantity() {
        return inOrderQuantity;
    }

    public void setInOrderQuantity(int inOrderQuantity) {
        this.inOrderQuantity = inOrderQuantity;
    }

    public int getPrepareShippingQuantity() {
        return prepareShippingQuantity;
    }

    public void setPrepareShippingQuantity(int prepareShippingQuantity) {
        this.prepareShippingQuantity = prepareShippingQuantity;
    }

    public int getShippedQuantity() {
        return shippedQuantity;
    }

    public void setShippedQuantity(int shippedQuantity) {
        this.shippedQuantity = shippedQuantity;
    }

    public int getOrderItemID() {
        return orderItemID;
    }

    public void setOrderItemID(int orderItemID) {
        this.orderItemID = orderItemID;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }


}
