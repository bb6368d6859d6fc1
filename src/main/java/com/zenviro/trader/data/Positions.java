package com.zenviro.trader.data;

import com.zenviro.trader.message.OpenPosition;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * The open positions of one instrument, oldest first.
 */
public class Positions {
    public final UUID InstrumentId;
    public List<OpenPosition> listOpenPositions = new ArrayList<OpenPosition>();

    public Positions(UUID instrumentId) {
        InstrumentId = instrumentId;
    }

    /**
     * Open lot on one side, e.g. two buys of 1 and 2 give 3 for isBuy true.
     */
    public BigDecimal getOpenLot(boolean isBuy) {
        BigDecimal ret = BigDecimal.ZERO;
        synchronized (this) {
            for (OpenPosition p : listOpenPositions) {
                if (p.IsBuy == isBuy)
                    ret = ret.add(p.Lot);
            }
        }
        return ret;
    }

    /**
     * Lot a new close order of the given kind can still take from the positions on one side (see
     * OpenPosition.getCloseAbleLot for isDQ and type).
     */
    public BigDecimal getOpenLot(boolean isBuy, boolean isDQ, String type) {
        BigDecimal ret = BigDecimal.ZERO;
        synchronized (this) {
            for (OpenPosition p : listOpenPositions) {
                if (p.IsBuy == isBuy)
                    ret = ret.add(p.getCloseAbleLot(isDQ, type));
            }
        }
        return ret;
    }

    public OpenPosition getOpenPositionById(UUID id) {
        synchronized (this) {
            for (OpenPosition p : listOpenPositions) {
                if (p.Id != null && p.Id.equals(id))
                    return p;
            }
        }
        return null;
    }

    /**
     * Adds a position or replaces the one with the same id, keeping the list in time order.
     */
    void put(OpenPosition position) {
        synchronized (this) {
            for (int i = 0; i < listOpenPositions.size(); i++) {
                if (listOpenPositions.get(i).Id.equals(position.Id)) {
                    listOpenPositions.set(i, position);
                    return;
                }
            }
            listOpenPositions.add(position);
            Collections.sort(listOpenPositions, new Comparator<OpenPosition>() {
                @Override
                public int compare(OpenPosition lhs, OpenPosition rhs) {
                    if (lhs.Time == null || rhs.Time == null)
                        return lhs.Time == rhs.Time ? 0 : (lhs.Time == null ? -1 : 1);
                    return lhs.Time.compareTo(rhs.Time);
                }
            });
        }
    }

    boolean remove(UUID id) {
        synchronized (this) {
            for (int i = 0; i < listOpenPositions.size(); i++) {
                if (listOpenPositions.get(i).Id.equals(id)) {
                    listOpenPositions.remove(i);
                    return true;
                }
            }
        }
        return false;
    }

    public int size() {
        synchronized (this) {
            return listOpenPositions.size();
        }
    }
}
