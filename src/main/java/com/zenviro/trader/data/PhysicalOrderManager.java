package com.zenviro.trader.data;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.message.AdministrativeChargeSetting;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.OpenPosition;
import com.zenviro.trader.message.PhysicalOrder;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The physical inventory by instrument: bought positions (inventory) and sold ones (deficit),
 * rebuilt from the open positions by updateData. An instrument with nothing on a side has an
 * empty group there.
 */
public class PhysicalOrderManager {
    private final Map<UUID, PhysicalOrderGroup> mInventoryGroups = new GroupMap();
    private final Map<UUID, PhysicalOrderGroup> mDeficitGroups = new GroupMap();

    public PhysicalOrderManager() {
        updateData();
    }

    /**
     * A map that answers an empty group for an instrument without orders.
     */
    private static class GroupMap extends HashMap<UUID, PhysicalOrderGroup> {
        @Override
        public PhysicalOrderGroup get(Object key) {
            PhysicalOrderGroup g = super.get(key);
            if (g == null && key instanceof UUID) {
                g = new PhysicalOrderGroup((UUID) key);
                put((UUID) key, g);
            }
            return g;
        }
    }

    public void updateData() {
        PositionsGroups groups = TraderApplication.getTrader().getTraderData().getmPositionsGroup();
        synchronized (this) {
            mInventoryGroups.clear();
            mDeficitGroups.clear();
            if (groups == null)
                return;
            groups.checkPhysicalPositions();
            for (OpenPosition p : groups.getAllOpenPositions()) {
                if (!(p instanceof PhysicalOrder))
                    continue;
                Map<UUID, PhysicalOrderGroup> side = p.IsBuy ? mInventoryGroups : mDeficitGroups;
                side.get(p.InstrumentId).add((PhysicalOrder) p);
            }
        }
    }

    public Map<UUID, PhysicalOrderGroup> getInventoryOrderGroups() {
        return mInventoryGroups;
    }

    public Map<UUID, PhysicalOrderGroup> getDeficitInventoryGroups() {
        return mDeficitGroups;
    }

    /**
     * Inventory quantity counted by one administrative-charge setting: lot × ConvertRate summed
     * over the bought physical orders of every instrument using that setting.
     */
    public BigDecimal getSumPhysicalQuantity(UUID administrativeChargeId) {
        updateData();
        BigDecimal ret = BigDecimal.ZERO;
        synchronized (this) {
            for (PhysicalOrderGroup g : mInventoryGroups.values()) {
                for (PhysicalOrder o : g.getPhysicalOrders()) {
                    Instrument ins = o.getInstrument();
                    if (ins == null || !ins.isAdministrativeChargeEnable())
                        continue;
                    AdministrativeChargeSetting s = ins.getAdministrativeChargeSettings();
                    if (s != null && s.Id != null && s.Id.equals(administrativeChargeId))
                        ret = ret.add(o.getLot().multiply(s.getConvertRate()));
                }
            }
        }
        return ret;
    }
}
