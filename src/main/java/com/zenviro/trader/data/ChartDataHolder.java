package com.zenviro.trader.data;

import com.zenviro.trader.message.ChartDataInfo;

import java.util.UUID;

/**
 * The chart one ChartDataManager shows: instrument, data cycle, whether it is the chart of the
 * order screen, and the chart data request with its answer.
 */
public class ChartDataHolder {
    /**
     * Data cycle used when none is given: one minute bars.
     */
    public static final String DEFAULT_CYCLE = "1m";

    private UUID mInstrumentId;
    private String mDataCycle = DEFAULT_CYCLE;
    private boolean mIsPlaceChart = false;
    private ChartDataInfo mChartDataInfo = new ChartDataInfo();

    /**
     * A chart with no instrument yet.
     */
    public void init() {
        init(null, DEFAULT_CYCLE, false);
    }

    public void init(UUID instrumentId, String dataCycle, boolean isPlaceChart) {
        mInstrumentId = instrumentId;
        mDataCycle = dataCycle == null || dataCycle.length() == 0 ? DEFAULT_CYCLE : dataCycle;
        mIsPlaceChart = isPlaceChart;
        mChartDataInfo = new ChartDataInfo();
        updateChartInfo();
    }

    public UUID getInstrumentId() {
        return mInstrumentId;
    }

    public String getDataCycle() {
        return mDataCycle;
    }

    public boolean isPlaceChartData() {
        return mIsPlaceChart;
    }

    public ChartDataInfo getChartDataInfo() {
        return mChartDataInfo;
    }

    /**
     * Readies the request for a new fetch: this chart's instrument and cycle, a new async result
     * id (the answer carries it back) and no data yet.
     */
    public void updateChartInfo() {
        mChartDataInfo.setInstrumentId(mInstrumentId);
        mChartDataInfo.setDataCycle(mDataCycle);
        mChartDataInfo.setAsyncResultId(UUID.randomUUID());
        mChartDataInfo.setChartData(null);
    }

    public boolean isChartgotten() {
        return mChartDataInfo.getChartData() != null;
    }
}
