/*
 * Supplies list rows for product entries: each row is a RelativeLayout built in code with a hidden
 * icon, a fixed-width subject on the left, a right-aligned price and a body text between them.
 * getView builds a row only when the list passes no recycled view, keeps the row's text views in a
 * holder stored as the row's tag, and on every call fills subject, body and price from the product
 * at that position. The row builder writes the new text views into the adapter's own fields, and
 * getView then copies them into the holder, so those fields always point at the most recently
 * built row.
 */
package com.alipay.android;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import me.gall.totalpay.android.UtilLegacy;

/**
 * 显示商品列表
 */
public class ProductListAdapter extends BaseAdapter {

    /**
     * These three are set by get_alipay_product_item each time a row is built, so they only refer
     * to the right row just after that call.
     */
    private TextView subject;
    private TextView body;
    private TextView price;
    /**
     * Held by reference, so getCount and getView see the caller's later changes on the next
     * refresh; it must not be null when the list asks for its count.
     */
    private ArrayList<Products.ProductDetail> m_productList = null;
    private Context context;

    public ProductListAdapter (Context c, ArrayList<Products.ProductDetail> productList) {
        m_productList = productList;
        context = c;
    }

    @Override
    public int getCount() {
        return m_productList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id only stays tied to the same product while the
        // list order does not change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProductItemView v;

        // A null convertView means there is no row to recycle, so a new row and holder are built;
        // otherwise the holder kept in the tag is reused and only the texts change.
        if (convertView == null) {
            v = new ProductItemView();

            try {
                RelativeLayout alipay_item = get_alipay_product_item(context);

                convertView = alipay_item;
                TextView subject = (TextView)convertView.findViewById(UtilLegacy.getViewIdentifier(context, "subject"));
                v.subject = subject;
                // The holder takes the views that get_alipay_product_item has just stored in the
                // adapter's fields, so these reads must come after that call.
                v.subject = ProductListAdapter.this.subject;
                v.body = ProductListAdapter.this.body;
                v.price = ProductListAdapter.this.price;
            }catch (NullPointerException ex){
                ex.printStackTrace();
            }

            // Stored as the tag so a recycled row can hand back its views without another lookup.
            convertView.setTag(v);
        }
        else {
            v = (ProductItemView)convertView.getTag();
        }

        // Each call reads the product at position; position 2, for example, fills the row from the
        // third list entry.
        v.subject.setText(m_productList.get(position).subject);
        v.body.setText(m_productList.get(position).body);
        v.price.setText(m_productList.get(position).price);

        return convertView;
    }

    private class ProductItemView {
        TextView subject;
        TextView body;
        TextView price;
    }

    /**
     * Ids 11, 12 and 13 let the RelativeLayout rules refer to the icon, subject and price; body
     * gets no id because nothing is placed relative to it.
     */
    private RelativeLayout get_alipay_product_item(Context context) {
        RelativeLayout parent_layout = new RelativeLayout(context);
        parent_layout.setId(1);
        RelativeLayout.LayoutParams parent_layout_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        parent_layout.setLayoutParams(parent_layout_params);
        parent_layout.setPadding(UtilLegacy.dip2px(context,5),UtilLegacy.dip2px(context,5),UtilLegacy.dip2px(context,5),UtilLegacy.dip2px(context,5));

        ImageView icon = new ImageView(context);
        icon.setId(11);
        RelativeLayout.LayoutParams icon_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        icon_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        icon.setLayoutParams(icon_params);
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        // GONE, so the icon takes no room in the row.
        icon.setVisibility(View.GONE);

        subject = new TextView(context);
        subject.setId(12);
        RelativeLayout.LayoutParams subject_params = new RelativeLayout.LayoutParams(UtilLegacy.dip2px(context,70), RelativeLayout.LayoutParams.WRAP_CONTENT);
        subject_params.addRule(RelativeLayout.RIGHT_OF, 11);
        subject.setLayoutParams(subject_params);
        subject.setSingleLine(true);
        subject.setTextColor(Color.BLACK);

        price = new TextView(context);
        price.setId(13);
        RelativeLayout.LayoutParams price_params = new RelativeLayout.LayoutParams(UtilLegacy.dip2px(context,80), RelativeLayout.LayoutParams.WRAP_CONTENT);
        price_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        price.setLayoutParams(price_params);
        price.setSingleLine(true);
        price.setGravity(Gravity.RIGHT);
        price.setTextColor(Color.BLACK);

        body = new TextView(context);
        RelativeLayout.LayoutParams body_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Placed between subject and price, so with their fixed 70 dp and 80 dp widths, converted
        // to pixels by dip2px, body gets whatever width is left.
        body_params.addRule(RelativeLayout.LEFT_OF, 13);
        body_params.addRule(RelativeLayout.RIGHT_OF, 12);
        body.setLayoutParams(body_params);
        body.setPadding(UtilLegacy.dip2px(context,5),UtilLegacy.dip2px(context,0),UtilLegacy.dip2px(context,5),UtilLegacy.dip2px(context,0));
        body.setSingleLine(true);
        body.setTextColor(Color.BLACK);

        parent_layout.addView(icon);
        parent_layout.addView(subject);
        parent_layout.addView(price);
        parent_layout.addView(body);

        return parent_layout;
    }

}
