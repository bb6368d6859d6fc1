package com.zenviro.trader.data;

/**
 * Told by a ChartDataManager when its chart data arrive, change, or its indicator changes.
 */
public interface ChartDataEventListener {
    void onChartDataGotten();

    void onChartDataupdate();

    void onIndicatorChanged();
}
