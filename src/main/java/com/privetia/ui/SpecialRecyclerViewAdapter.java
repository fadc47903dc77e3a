/*
 * Wraps a normal RecyclerView adapter and may insert one extra special item, whose holder comes
 * from a SpecialAdapter. The special item has no fixed place. It is typed only after a recycle,
 * only while none is recorded, and only at the position just before or after the range of bound
 * positions. Binding records its position, and recycling clears it. boundPositions,
 * specialPosition and hasRecycled are shared by getItemViewType and the bind and recycle
 * callbacks. getDatasetPosition and getRealPosition translate between list and dataset positions
 * around the special slot.
 */
package com.privetia.ui;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.TreeSet;

public class SpecialRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
{
    /**
     * Must not match any view type the normal adapter returns, or onCreateViewHolder would send
     * that type to the special adapter.
     */
    private static final int SPECIAL_VIEW_TYPE = 99991111;

    private final TreeSet<Integer> boundPositions = new TreeSet<>();
    /**
     * -1 means no special item is in the list.
     */
    private int specialPosition = -1;
    private boolean hasRecycled = false;

    private final RecyclerView.Adapter<VH> normalAdapter;
    private final SpecialAdapter<VH> specialAdapter;

    public SpecialRecyclerViewAdapter(RecyclerView.Adapter<VH> normalAdapter, SpecialAdapter<VH> specialAdapter)
    {
        this.normalAdapter = normalAdapter;
        this.specialAdapter = specialAdapter;
    }

    /**
     * Example: with the special item at 3, list positions 0-2 map to themselves, 3 gives -1, and 5
     * gives 4.
     */
    public int getDatasetPosition(int position)
    {
        if (position >= getItemCount() || position < 0)
        {
            return -1;
        }

        if (position == this.specialPosition)
        {
            return -1;
        }

        if (this.specialPosition == -1)
        {
            return position;
        }
        else if (this.specialPosition < position)
        {
            // Items after the special view are shifted by one in the list
            position -= 1;
        }

        return position;
    }

    /**
     * The inverse of getDatasetPosition. With the special item at 3, dataset position 2 stays 2
     * and dataset position 3 becomes list position 4.
     */
    public int getRealPosition(int position)
    {
        if (position >= normalAdapter.getItemCount() || position < 0)
        {
            return -1;
        }

        if (this.specialPosition != -1)
        {
            if (position >= this.specialPosition)
            {
                position += 1;
            }
        }

        return position;
    }

    @Override
    public int getItemCount()
    {
        // The special item counts only while its position is recorded.
        return (this.specialPosition == -1) ? this.normalAdapter.getItemCount() : this.normalAdapter.getItemCount() + 1;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Gives the special type to the special item, and otherwise only after a recycle, only while
        // no special item exists, and only to the position just past either end of the bound range.
        if (position == this.specialPosition || (this.hasRecycled && this.specialPosition == -1 && !this.boundPositions.isEmpty()
                && (position == this.boundPositions.first() - 1 || position == this.boundPositions.last() + 1)))
        {
            return SPECIAL_VIEW_TYPE;
        }

        // The normal adapter is asked with the dataset position, so its types never see the
        // special slot's shift.
        return this.normalAdapter.getItemViewType(this.getDatasetPosition(position));
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        if (viewType == SPECIAL_VIEW_TYPE)
        {
            return this.specialAdapter.onCreateSpecialViewHolder(parent);
        }
        else
        {
            return this.normalAdapter.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position, @NonNull List<Object> payloads)
    {
        // Every bound list position is kept, and the set's first and last give the range that
        // getItemViewType extends by one.
        this.boundPositions.add(position);

        // A holder of the special type, made after a recycle while no special item exists, becomes
        // the special item and records its position.
        if (holder.getItemViewType() == SPECIAL_VIEW_TYPE)
        {
            this.specialPosition = position;

            this.specialAdapter.onBindSpecialViewHolder(holder, payloads);
        }
        else this.normalAdapter.onBindViewHolder(holder, this.getDatasetPosition(position), payloads); //use getDatasetPosition(position) to map the position, not the given one
    }

    @Override
    public void onBindViewHolder(VH holder, int position)
    {
        this.boundPositions.add(position);

        if (holder.getItemViewType() == SPECIAL_VIEW_TYPE)
        {
            this.specialPosition = position;

            this.specialAdapter.onBindSpecialViewHolder(holder);
        }
        else this.normalAdapter.onBindViewHolder(holder, this.getDatasetPosition(position));
    }

    @Override
    public void onViewRecycled(@NonNull VH holder)
    {
        // getAdapterPosition returns -1 for a holder no longer in the adapter, and since no -1 is
        // ever added, that remove then changes nothing.
        this.boundPositions.remove(holder.getAdapterPosition());

        // From here on, getItemViewType may give the special type at the edges of the bound range.
        this.hasRecycled = true;

        if (holder.getItemViewType() == SPECIAL_VIEW_TYPE)
        {
            // Clearing the position lets a later bind place a new special item.
            this.specialPosition = -1;

            this.specialAdapter.onSpecialViewRecycled(holder);
        }
        else this.normalAdapter.onViewRecycled(holder);
    }

    /**
     * Only onCreateSpecialViewHolder must be implemented, and the bind that takes payloads falls
     * back to the plain bind.
     */
    public interface SpecialAdapter<VH>
    {
        VH onCreateSpecialViewHolder(@NonNull ViewGroup parent);

        default void onBindSpecialViewHolder(VH holder)
        {
        }

        default void onBindSpecialViewHolder(VH holder, @NonNull List<Object> payloads)
        {
            this.onBindSpecialViewHolder(holder);
        }

        default void onSpecialViewRecycled(@NonNull VH holder)
        {
        }
    }
}
