/*
 * Base for ListView adapters that keeps items in a list and recycles rows. getView inflates the
 * subclass layout only when no recycled view is given, and stores the holder from createViewHolder
 * in the view's tag. It then always calls bindViewHolder with the item at that position. Every
 * mutator calls notifyDataSetChanged so the list redraws.
 */
package kr.pelvara.common.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import kr.pelvara.common.extensions.ListFactory;

public abstract class BaseListAdapter<D, H> extends BaseAdapter {
    protected Context context;
    /**
     * Gains one holder per inflated row and is never cleared here.
     */
    protected List<H> viewHolders = ListFactory.createEmptyList();
    protected List<D> items = ListFactory.createEmptyList();

    public BaseListAdapter(Context context) {
        this.context = context;
    }

    public abstract int getLayoutResId();

    public abstract H createViewHolder(View view, int position);

    public abstract void bindViewHolder(H viewHolder, D item, int position);

    public void addItemsAt(int position, List<D> items) {
        this.items.addAll(position, items);
        notifyDataSetChanged();
    }

    public void addItem(D item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void setItems(List<D> items) {
        this.items = ListFactory.copyList(items);
        notifyDataSetChanged();
    }

    /**
     * Returns null for an empty adapter instead of throwing.
     */
    public D getLastItem() {
        if (getCount() == 0) {
            return null;
        }

        return items.get(items.size() - 1);
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    public List<D> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public D getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when items are inserted before
        // it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        H vh;

        if (null == convertView) {
            // Inflating with a null parent ignores the layout root's layout parameters.
            convertView = LayoutInflater.from(context).inflate(getLayoutResId(), null);
            vh = createViewHolder(convertView, position);
            convertView.setTag(vh);
            viewHolders.add(vh);
        } else {
            // The unchecked cast relies on every recycled view having been inflated by this
            // adapter with a holder tag.
            vh = (H) convertView.getTag();
        }

        bindViewHolder(vh, getItem(position), position);

        return convertView;
    }
}
