/*
 * Manages one chart's data holder and settings, and loads default chart settings from the bundled
 * ChartSetting.xml asset. It forwards data events to a single optional listener.
 * requestChartPriceDataAsync runs on a background thread. It either serves cached place-chart
 * data, or asks the trader for chart data and blocks on a monitor for up to 60 seconds.
 * updateChartData, fed with results from parserChartResult, stores matching data, broadcasts a
 * chart message and wakes that waiting thread.
 */
package com.zenviro.trader.data;

import android.content.res.AssetManager;
import android.util.Log;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderPreferences;
import com.zenviro.trader.activity.NewOrderController;
import com.zenviro.trader.message.ChartDataInfo;
import com.zenviro.trader.message.ChartSetting;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.util.TraderTrace;

import java.io.InputStream;
import java.util.UUID;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ChartDataManager
{

	//-----------------------Parms-------------------------- 
	//区间范围
	public static final float CHARTZOOM_RADIO_UP = 2F;
	/**
	 * Zoom steps multiply the ratio by 2 or 0.5, so starting at 1, two steps up give 4 and one
	 * step down then gives 2.
	 */
	public static final float CHARTZOOM_RADIO_DWON = 0.5F;
	public static final float CHARTZOOM_OFFSET = 0.001F;
	public static final float CHARTZOOM_MIN = 1F;
	public static final float CHARTZOOM_MAX = 7F;
	//----------------------------------------

	//等待数据用的同步锁
	private final Object _sysObject = new byte[0];
	
	//-----------------------Variables-------------------------- 
	private ChartDataHolder mChartDataHolder;
	//----------------------------------------

	//----------------------mChartZoomRadio------------------------
	//缩放倍率
	private float mChartZoomRadio=1F;

	private ChartSetting mChartSetting;
	
	public ChartSetting getChartSetting() {
		return mChartSetting;
	}
	
	public void setChartSetting(ChartSetting chartSetting) {
		this.mChartSetting = chartSetting;
	}

	//-----------------------Intialize-------------------------- 
	public ChartDataManager(){
		Init();
	}
	
	
	/**
	 * The no-argument setup uses the holder's default init; the InitFor methods instead bind the
	 * holder to an instrument and data cycle.
	 */
	private void Init(){
		try
		{
			mChartDataHolder=new ChartDataHolder();
			mChartDataHolder.init();
			//设置基本默认数据
			mChartSetting=new ChartSetting();
			init_chartSetting();
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * Replaces both holder and settings with new ones, so it must run before instrument or data
	 * getters are used on this chart.
	 */
	public  void InitForTabChart(UUID instrumentId, String dataCycle){
		try {
			mChartDataHolder=new ChartDataHolder();
			mChartDataHolder.init(instrumentId, dataCycle, false);
			//设置基本默认数据
			mChartSetting=new ChartSetting();
			init_chartSetting();
		} catch (Exception e) {
			e.printStackTrace();
			
		}
	}
	
	public  void InitForPlaceChart(UUID instrumentId, String dataCycle){
		try {
			mChartDataHolder=new ChartDataHolder();
			mChartDataHolder.init(instrumentId, dataCycle, false);
			//设置基本默认数据
			mChartSetting=new ChartSetting();
			init_chartSetting();
		} catch (Exception e) {
			e.printStackTrace();
			
		}
	}
	//图形设置
	private void init_chartSetting(){
		//图形基本指标
		mChartSetting.clearData();
		
		AssetManager assetManager=TraderApplication.getTrader().mAppContext.getAssets();
		try {
			// Only the first top-level node named ChartSetting is parsed; other nodes in the asset
			// are skipped.
			InputStream inputStream=assetManager.open("ChartSetting.xml");
			NodeList nodeListFromFile= MyDom.getNodeListFromInputStream(inputStream);
			boolean isSuc=false;
			for(int i=0;!isSuc && i<nodeListFromFile.getLength();i++){
				Node tn=nodeListFromFile.item(i);
				String name=tn.getNodeName();
				if (name.equals("ChartSetting")) {
					mChartSetting.parserXml(tn);
					isSuc=true;
					break;
				}
			}
			inputStream.close();
			// Runs after the asset is parsed and closed, so anything it applies comes after the
			// XML defaults.
			mChartSetting.getSaveData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private ChartDataEventListener mChartDataEventListener;
	
	public ChartDataEventListener getChartDataEventListener() {
		return mChartDataEventListener;
	}
	
	public void setChartDataEventListener(
			ChartDataEventListener mChartDataEventListener) {
		this.mChartDataEventListener = mChartDataEventListener;
	}

	//-----------------------Data-------------------------- 
	public UUID getInstrumentId(){
		return this.mChartDataHolder.getInstrumentId();
	}
	public int getPriceDecimal(){
		// Looks up the holder's instrument in the current account to read its PriceDecimals.
		return TraderApplication.getTrader().mTraderData.getAccount().getInstrumentById(this.getInstrumentId()).PriceDecimals;
	}
	//----------------------------------------

	public ChartDataHolder getChartDataHolder(){
		return mChartDataHolder;
	}
	
	public ChartDataInfo getChartDataInfo(){
		return this.mChartDataHolder.getChartDataInfo();
	}
	
	//更新ChartInfo
	public void updateChartInfo(){
		this.mChartDataHolder.updateChartInfo();
	}
	
	public void update(){
		this.onChartDataupdate();
	}

	public float getChartZoomRadio() {
		return mChartZoomRadio;
	}

	public void setChartZoomRadio(float newRadio) {
		mChartZoomRadio=newRadio; 
	}
	
	public void setChartZoomRadio(boolean isUp) {
		mChartZoomRadio=mChartZoomRadio*(isUp? CHARTZOOM_RADIO_UP:CHARTZOOM_RADIO_DWON); 
	}

	public static ChartQuotationCacheManager getCache(){
		return ChartQuotationCacheManager._default;
	}
	
	//--------------------event--------------------------
	public void onChartDataGotten(){
		if(mChartDataEventListener != null){
			mChartDataEventListener.onChartDataGotten();
		}
	}
	
	public void onChartDataupdate(){
		if(mChartDataEventListener != null){
			mChartDataEventListener.onChartDataupdate();
		}
	}
	
	public void onIndicatorChanged(){
		if(mChartDataEventListener != null){
			mChartDataEventListener.onIndicatorChanged();
		}
	}
	//-----------------------------------------------

	//等待数据
	public void waitData(){ 
		// wait returns on notify, on the 60-second timeout or by interrupt, so callers must check
		// isChartgotten again afterwards.
		try{
			synchronized (_sysObject) { 
				if(!mChartDataHolder.isChartgotten())
					_sysObject.wait(60000L);
			} 
		}
		catch (Exception ex){ 
		}
	}
	
	//通知更新
	public void notifyData(){
		try{
			synchronized (_sysObject) { 
				// notify wakes at most one waiting thread.
				_sysObject.notify(); 
			} 
		}
		catch (Exception ex){ 
		}
	}
	
	public void requestChartPriceDataAsync(){
		// Wakes any thread still waiting from an earlier request before a new one starts.
		notifyData();
		updateChartInfo();
		//开启线程执行后续操作
		new Thread(new Runnable() {
			final ChartDataManager thisChartDataManager=ChartDataManager.this;
			
			@Override
			public void run() {
				try {
					// The cache shortcut applies only to place-chart holders whose instrument and
					// cycle are cached; the data itself is then fetched by instrument id alone.
					if(thisChartDataManager.mChartDataHolder.isPlaceChartData()
							&& getCache().isChartDataExist(thisChartDataManager.getInstrumentId(), thisChartDataManager.mChartDataHolder.getDataCycle()) ){
						thisChartDataManager.mChartDataHolder.getChartDataInfo().ChartData =
								getCache().getChartData(thisChartDataManager.getInstrumentId());
						thisChartDataManager.onChartDataGotten();
						TraderFunc.sendPublicMessage(NewOrderController.MSG_CHART, TraderPreferences.ACTION_NAME_PRICECHART);
					}else{
						// The wait ends when processUpdateChartData calls notifyData for this
						// instrument, or after 60 seconds, in which case no data event fires.
						TraderApplication.getTrader().GetChartData(thisChartDataManager.getChartDataInfo());
						thisChartDataManager.waitData();
						if(thisChartDataManager.mChartDataHolder.isChartgotten()){
							thisChartDataManager.onChartDataGotten();
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}).start();
	}
	
	/**
	 * Parse errors are logged and a possibly partly filled object is still returned, never null.
	 */
	public static ChartDataInfo parserChartResult(Node resultNode){
		ChartDataInfo resultChartDataInfo = new ChartDataInfo();
		try {
			//解析结果
			resultChartDataInfo.parserXml(resultNode);
		} catch (Throwable ex) {
			Log.e("ChartDataManager", "parserChartResult()", ex);
		}
		return resultChartDataInfo;
	}
	
	private void processUpdateChartData(ChartDataInfo resultChartDataInfo){
		
		//是否真正有数据
		if(resultChartDataInfo.getChartData()==null){
			return;
		}
		//--写准备--
		TraderTrace.writeLogFile(TraderTrace.TraceType.DEBUG, "parserChartResult()", resultChartDataInfo.getChartData());
		//先判断InstrumentId
		if(resultChartDataInfo.getInstrumentId()==null){
			this.mChartDataHolder.getChartDataInfo().setChartData(resultChartDataInfo.getChartData());
			TraderFunc.sendPublicMessage(NewOrderController.MSG_CHART, TraderPreferences.ACTION_NAME_PRICECHART);
			notifyData();
		}else{
			//AsyncResultId不同的过滤
			if (resultChartDataInfo.getAsyncResultId() != null && mChartDataHolder.getChartDataInfo().getAsyncResultId()!=null 
					&& !resultChartDataInfo.getAsyncResultId().equals(mChartDataHolder.getChartDataInfo().getAsyncResultId())) {           
				Log.w("ChartData", "!tempChartDataInfo.getAsyncResultId().equals(this.mChartDataHolder.getChartDataInfo().getAsyncResultId())");
				return;
			}      
			//InstrumentId不同的过滤
			if(this.getInstrumentId().equals(resultChartDataInfo.instrumentId)){
				//--写实时推价--
				//一、调用相关对象处理 
				this.mChartDataHolder.getChartDataInfo().setChartData(resultChartDataInfo.getChartData());
				//刷新UI线程 
				TraderFunc.sendPublicMessage(NewOrderController.MSG_CHART, TraderPreferences.ACTION_NAME_PRICECHART);
				//三、取数据的线程继续工作 
				notifyData();
			}
		}
		
		getCache().updateChartQuotations(resultChartDataInfo);
	}

	/**
	 * Catches Throwable so a malformed result is logged instead of reaching the caller.
	 */
	public void updateChartData(ChartDataInfo resultChartDataInfo) {
		try {
			processUpdateChartData(resultChartDataInfo);
		} catch (Throwable ex) {
			Log.e("ChartDataManager", "updateChartData()", ex);
		}
	}
}
