/*
 * Flattens sections into one list of adapter positions. setupIndices walks every section and fills
 * three parallel arrays giving, for each position, its section, its index within the section, and
 * whether it is a header, item or footer. The arrays are built lazily by the first getItemCount or
 * getItemViewType. They are rebuilt on notifyDataSetChanged through onChanged; the range
 * notifications are not overridden and leave them untouched. Subclasses give the counts and create
 * and bind the three holder kinds, and onBindViewHolder casts to H, F or VH by the stored type.
 */
package com.gallanor.xprint.widget.sectioned_recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * A RecyclerView adapter of sections, each a header, its items and an optional footer. Positions
 * are mapped to (section, index) when the data changes.
 */
public abstract class SectionedRecyclerViewAdapter<H extends RecyclerView.ViewHolder,
        VH extends RecyclerView.ViewHolder, F extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * onCreateViewHolder treats any view type other than the header and footer values as an item.
     */
    protected static final int TYPE_SECTION_HEADER = -1;
    protected static final int TYPE_SECTION_FOOTER = -2;
    protected static final int TYPE_ITEM = -3;

    /**
     * Each array is count long and indexed by adapter position; positionWithinSection is -1 for
     * headers and footers.
     */
    private int[] sectionForPosition;
    private int[] positionWithinSection;
    private int[] typeForPosition;
    private int count;

    public SectionedRecyclerViewAdapter() {
        // Registered in the constructor, so every notifyDataSetChanged rebuilds the position map.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                setupIndices();
            }
        });
    }

    private void setupIndices() {
        count = 0;
        for (int s = 0; s < getSectionCount(); s++) {
            // Each section adds a header, its items and maybe a footer: sections of 3 and 0 items,
            // only the first with a footer, give 1+3+1 + 1+0+0 = 6 positions.
            count += 1 + getItemCountForSection(s) + (hasFooterInSection(s) ? 1 : 0);
        }
        sectionForPosition = new int[count];
        positionWithinSection = new int[count];
        typeForPosition = new int[count];
        int index = 0;
        for (int s = 0; s < getSectionCount(); s++) {
            // Order inside a section is header, items, then footer. The example above gives types
            // H,I,I,I,F,H, sections 0,0,0,0,0,1 and inner indexes -1,0,1,2,-1,-1.
            index = put(index, s, -1, TYPE_SECTION_HEADER);
            for (int i = 0; i < getItemCountForSection(s); i++) {
                index = put(index, s, i, TYPE_ITEM);
            }
            if (hasFooterInSection(s)) {
                index = put(index, s, -1, TYPE_SECTION_FOOTER);
            }
        }
    }

    /**
     * Fills slot index and returns the next free slot, so the caller can chain calls.
     */
    private int put(int index, int section, int position, int type) {
        sectionForPosition[index] = section;
        positionWithinSection[index] = position;
        typeForPosition[index] = type;
        return index + 1;
    }

    @Override
    public int getItemCount() {
        // The lazy build covers an adapter asked for its size before any notify call.
        if (sectionForPosition == null) {
            setupIndices();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        if (sectionForPosition == null) {
            setupIndices();
        }
        // A position outside 0 to count-1 throws ArrayIndexOutOfBoundsException.
        return typeForPosition[position];
    }

    /**
     * SectionedSpanSizeLookup uses this and the footer check to give headers and footers a full
     * grid row.
     */
    public boolean isSectionHeaderPosition(int position) {
        return getItemViewType(position) == TYPE_SECTION_HEADER;
    }

    public boolean isSectionFooterPosition(int position) {
        return getItemViewType(position) == TYPE_SECTION_FOOTER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_SECTION_HEADER) {
            return onCreateSectionHeaderViewHolder(parent, viewType);
        } else if (viewType == TYPE_SECTION_FOOTER) {
            return onCreateSectionFooterViewHolder(parent, viewType);
        }
        return onCreateItemViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Reads the arrays without the lazy build, so they must already exist from an earlier
        // getItemCount or getItemViewType.
        int section = sectionForPosition[position];
        int type = typeForPosition[position];
        if (type == TYPE_SECTION_HEADER) {
            // These unchecked casts hold only if each create method returns the holder type its
            // bind method expects.
            onBindSectionHeaderViewHolder((H) holder, section);
        } else if (type == TYPE_SECTION_FOOTER) {
            onBindSectionFooterViewHolder((F) holder, section);
        } else {
            onBindItemViewHolder((VH) holder, section, positionWithinSection[position]);
        }
    }

    protected abstract int getSectionCount();

    protected abstract int getItemCountForSection(int section);

    protected abstract boolean hasFooterInSection(int section);

    protected abstract H onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType);

    protected abstract F onCreateSectionFooterViewHolder(ViewGroup parent, int viewType);

    protected abstract VH onCreateItemViewHolder(ViewGroup parent, int viewType);

    protected abstract void onBindSectionHeaderViewHolder(H holder, int section);

    protected abstract void onBindSectionFooterViewHolder(F holder, int section);

    protected abstract void onBindItemViewHolder(VH holder, int section, int position);
}
