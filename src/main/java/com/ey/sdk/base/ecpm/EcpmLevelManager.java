/*
 * Tracks ad show attempts, successful shows and revenue in persisted storage, turns them into an
 * eCPM level, and uses that level to pick placement ids and build a keyword string. The calls run
 * in this order: init loads the saved state, then initParams and applyRemoteConfig set the open
 * flag and targets. After that, onTryShow, recordShow and addRevenue add to the counters.
 * getEcpmKeyword recomputes the level once enough tries have built up, resets the per-period
 * counters and reports everything through EventTracker. All state lives in public mutable fields
 * of one lazily created shared instance, and init must run first because it supplies the context
 * that every StoreUtils call uses.
 */
package com.ey.sdk.base.ecpm;

import android.content.Context;
import android.text.TextUtils;

import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.common.utils.StoreUtils;
import com.ey.sdk.base.common.utils.ToolUtils;
import com.ey.sdk.base.control.UgAdControl;
import com.ey.sdk.base.model.AdInstType;
import com.ey.sdk.base.model.AdType;
import com.ey.sdk.base.model.EasyParams;

import java.util.Iterator;

import org.json.JSONObject;

public class EcpmLevelManager {

    /**
     * Target show rate as a percentage, compared in calcShowLevel with showCount*100/tryShowCount,
     * where the rate is capped at 100.
     */
    public float targetShowRate = 70;
    /**
     * Divisor in calcShowLevel: each targetShowLevel points of rate above or below the target
     * counts as one level, and a result under 1 in magnitude leaves the saved level alone.
     */
    public float targetShowLevel = 10;
    /**
     * getEcpmKeyword waits for tryShowCount to reach this before a non-forced recalculation, and
     * init marks newUser while tryShowAll is below it.
     */
    public int showMinCount = 5;
    /**
     * Lifetime try count, persisted; unlike tryShowCount it is never cleared by resetData, so a
     * user stops being new for good.
     */
    public  int tryShowAll = 0;
    /**
     * Tries since the last level calculation; resetData clears it.
     */
    public int tryShowCount = 0;
    /**
     * Kept only in memory: consecutive tries with no recorded show. recordShow, uploadKeyword and
     * resetData set it back to zero.
     */
    public int tryShowStreak = 0;
    public int showCount = 0;
    /**
     * Set by updateAvailability; while false, onTryShow and recordShow count nothing, so a network
     * failure does not drag down the show rate.
     */
    public boolean networkAvailable = true;
    public boolean levelOpen = false;
    public boolean newUser = false;
    /**
     * One-shot flags: reportWaterfall clears each one on first use, so each ad type's waterfall
     * name is sent at most once per process.
     */
    public boolean interWaterfallReported = true;
    public boolean nativeWaterfallReported = true;

    /**
     * Step that the saved level moves by on each adjustment; updateLevelDx sets it from
     * getLevelDxStep to match the current tier.
     */
    public float levelDx = 0.5f;
    /**
     * Revenue summed by addRevenue since the last reset, persisted under ecpmAllKey.
     */
    public float ecpmAll = 0;
    /**
     * Copied from the loaded ecpmAll only in init and sent as ecpm_total; later revenue does not
     * change it.
     */
    public float ecpmTotal = 0;
    public float ecpmLt = 0;

    /**
     * Persisted eCPM level; it picks the placement tier in getPosId and the keyword in
     * ecpmLevelKeyword.
     */
    public float ecpmSaveValue = 0;
    /**
     * Reused for every report and never cleared, so keys put by applyRemoteConfig stay in later
     * reports.
     */
    public JSONObject ecpmData;
    public String showData = "";
    public Context context;
    public static EcpmLevelManager instance;
    public EasyParams easyParams;

    public final String eventName = "lt_event";
    public final String targetShowRateKey = "lt_target_show_rate";
    public final String targetShowLevelKey = "lt_target_show_level";
    public final String showMinCountKey = "lt_show_min_count";
    public final String levelOpenKey = "lt_is_level_open";
    public final String levelDxKey = "lt_level_dx";
    public final String tryShowCountKey = "try_show_count";
    public final String showCountKey = "show_count";
    public final String tryShowAllKey = "try_show_all";
    public final String ecpmAllKey = "ecpm_all";
    public final String ecpmKeywordKey = "ecpm_keyword";
    public final String ecpmSaveValueKey = "ecpm_save_value";

    public EcpmLevelManager() {
    }

    /**
     * Creates the shared instance on first call and hands the same object back afterwards.
     */
    public static EcpmLevelManager getInstance() {
        if (instance == null) {
            instance = new EcpmLevelManager();
        }
        return instance;
    }

    /**
     * Must be called before the counters are used: it loads every persisted value, falling back to
     * the defaults the fields start with, and derives the first report values.
     */
    public void init(Context context) {
        this.context = context;
        ecpmData = new JSONObject();
        // 读取本地保存的数据
        targetShowRate = StoreUtils.getFloat(context, targetShowRateKey, 70f);
        targetShowLevel = StoreUtils.getFloat(context, targetShowLevelKey, 10f);
        showMinCount = StoreUtils.getInt(context, showMinCountKey, 5);
        tryShowCount = StoreUtils.getInt(context, tryShowCountKey, 0);
        showCount = StoreUtils.getInt(context, showCountKey, 0);
        levelDx = StoreUtils.getFloat(context, levelDxKey, 0.5f);
        levelOpen = StoreUtils.getBoolean(context, levelOpenKey, false);
        tryShowAll = StoreUtils.getInt(context, tryShowAllKey, 0);
        ecpmAll = StoreUtils.getFloat(context, ecpmAllKey, 0f);
        ecpmSaveValue = StoreUtils.getFloat(context, ecpmSaveValueKey, 0f);
        // With the default showMinCount of 5, a device that has recorded 4 tries overall is still
        // new and gets the NEW_ placement ids.
        if(tryShowAll < showMinCount){
            newUser = true;
        }

        /* 给ecpm赋默认初始值 */
        ecpmTotal = ecpmAll;
        showData = buildShowData();
        ecpmLt = calcEcpmPerThousand();

        Log.d("lgart open ===================== "+levelOpen);
        Log.d("lgart show min ===================== "+showMinCount);
        Log.d("lgart show all count ===================== "+tryShowAll);
        Log.d("lgart level dx ===================== "+levelDx);
        Log.d("lgart show tagert rate ===================== "+targetShowRate);
        Log.d("lgart show tagert level ===================== "+targetShowLevel);
    }

    public boolean isLevelOpen() {

        return levelOpen;
    }

    /**
     * Sends nothing while the feature is closed; a JSON or tracking failure is only printed and
     * never reaches the caller.
     */
    public void reportEcpmData() {
        try {
            if(!levelOpen) return;
            ecpmData.put("ecpm_lv", ecpmSaveValue);
            ecpmData.put("ecpm_lt", ecpmLt);
            ecpmData.put("ecpm_total", ecpmTotal);
            ecpmData.put("ecpm_keyword", StoreUtils.getString(context, ecpmKeywordKey));
            ecpmData.put("show_data", showData);
            Log.d("track ecpm data ===================== "+ecpmData);

            EventTracker.getInstance().track(10,eventName, ecpmData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 强制调整评分并同步关键字
    public final void uploadKeyword(){
        tryShowStreak = 0;
        String value = getEcpmKeyword(true);
        if(!TextUtils.isEmpty(value)){
            AdKeywordStore.getInstance().updateKeyword(value);
        }
    }

    /**
     * 广告尝试展示
     */
    public void onTryShow() {
        if(levelOpen && networkAvailable){
            tryShowCount +=1 ;
            tryShowAll += 1;
            tryShowStreak += 1;
            if(context != null){
                StoreUtils.putInt(context, tryShowCountKey,tryShowCount);
                StoreUtils.putInt(context, tryShowAllKey, tryShowAll);
            }
            // 连续尝试3次及以上且插屏未就绪时，强制调整评分
            if (tryShowStreak > 2){
                if(!UgAdControl.getInstance().getAdReady(AdType.Inters)){
                    uploadKeyword();
                }
            }
        }
        Log.d("lgart try show count ===================== " + tryShowCount);
    }

    /**
     * 广告展示记录
     */
    public void recordShow(AdInstType adInstType, float revenue) {
        // Revenue and the show are counted under the same conditions as onTryShow, keeping the
        // show rate in step with the try count.
        if(levelOpen && networkAvailable){
            // 记录收益
            addRevenue(adInstType, revenue);
            showCount += 1;
            // A successful show ends the failure streak, so onTryShow does not force a level drop.
            tryShowStreak = 0;
            if(context != null){
                StoreUtils.putInt(context, showCountKey,showCount);
            }
        }
        Log.d("lgart show count ===================== " + showCount);
    }

    /**
     * 业务显示广告时候需要获取pos_id
     */
    public String getPosId(AdInstType adInstType) {
        // Returns "" when the feature is closed; callers must treat an empty id as no
        // level-specific placement.
        if(!levelOpen) return "";
        String posId = "";
        //检测是否属于新用户
        if(newUser){
            posId = getNewPosId(adInstType);
        }else if(adInstType.equals(AdInstType.IntersVideo)){
            if(easyParams != null){
                // Tiers by saved level: [0,4) base id, [4,8) H1, [8,18) H2, [18,45) H3, 45 and up
                // H4. For example, 10 selects H2_INTER_VIDEO_POS_ID. A negative level matches no
                // tier and yields "".
                if(ecpmSaveValue >=0 && ecpmSaveValue <4 ){
                    Log.d("lgart ecpm level full ===================== "+ecpmSaveValue);
                    posId = easyParams.contains("INTER_VIDEO_POS_ID")?easyParams.getString("INTER_VIDEO_POS_ID"):"";
                }else if(ecpmSaveValue >=4 && ecpmSaveValue <8 ){
                    Log.d("lgart ecpm level full ===================== "+ecpmSaveValue);
                    posId = easyParams.contains("H1_INTER_VIDEO_POS_ID")?easyParams.getString("H1_INTER_VIDEO_POS_ID"):"";
                }else if(ecpmSaveValue >= 8 && ecpmSaveValue <18 ){
                    Log.d("lgart ecpm level full ===================== "+ecpmSaveValue);
                    posId =  easyParams.contains("H2_INTER_VIDEO_POS_ID")?easyParams.getString("H2_INTER_VIDEO_POS_ID"):"";
                }else if(ecpmSaveValue >= 18 && ecpmSaveValue < 45){
                    Log.d("lgart ecpm level full ===================== "+ecpmSaveValue);
                    posId = easyParams.contains("H3_INTER_VIDEO_POS_ID")?easyParams.getString("H3_INTER_VIDEO_POS_ID"):"";
                }else if(ecpmSaveValue >= 45){
                    Log.d("lgart ecpm level full ===================== "+ecpmSaveValue);
                    posId = easyParams.contains("H4_INTER_VIDEO_POS_ID")?easyParams.getString("H4_INTER_VIDEO_POS_ID"):"";
                }
            }
        }else if(adInstType.equals(AdInstType.NativeInters)){
            if(easyParams != null){
                if(ecpmSaveValue >=0 && ecpmSaveValue <4 ){
                    Log.d("lgart ecpm level native ===================== "+ecpmSaveValue);
                    posId = easyParams.contains("NATIVE_INTERS_POS_ID")?easyParams.getString("NATIVE_INTERS_POS_ID"):"";
                }else if(ecpmSaveValue >=4 && ecpmSaveValue <8 ){
                    Log.d("lgart ecpm level native ===================== "+ecpmSaveValue);
                    posId = easyParams.contains("H1_NATIVE_INTERS_POS_ID")?easyParams.getString("H1_NATIVE_INTERS_POS_ID"):"";
                }else if(ecpmSaveValue >= 8 && ecpmSaveValue <18 ){
                    Log.d("lgart ecpm level native ===================== "+ecpmSaveValue);
                    posId = easyParams.contains("H2_NATIVE_INTERS_POS_ID")?easyParams.getString("H2_NATIVE_INTERS_POS_ID"):"";
                }else if(ecpmSaveValue >= 18 && ecpmSaveValue < 45){
                    Log.d("lgart ecpm level native ===================== "+ecpmSaveValue);
                    posId = easyParams.contains("H3_NATIVE_INTERS_POS_ID")?easyParams.getString("H3_NATIVE_INTERS_POS_ID"):"";
                }else if(ecpmSaveValue >= 45){
                    Log.d("lgart ecpm level native ===================== "+ecpmSaveValue);
                    posId = easyParams.contains("H4_NATIVE_INTERS_POS_ID")?easyParams.getString("H4_NATIVE_INTERS_POS_ID"):"";
                }
            }
        }
        // Turns a null id from easyParams into "", so callers never get null.
        if(TextUtils.isEmpty(posId)){
            posId = "";
        }
        Log.d("lgart ===================== posId:"+ posId + " adInstType:"+adInstType);
        return posId;
    }

    /**
     * 上报广告waterfall name
     */
    public void reportWaterfall(AdInstType adInstType, String waterfallName) {
        // An empty name is ignored and does not use up the one-shot flag.
        if(!levelOpen || TextUtils.isEmpty(waterfallName)) return;
        try {
            JSONObject waterfallJson;
            if(interWaterfallReported && adInstType.equals(AdInstType.IntersVideo)){
                interWaterfallReported = false;
                waterfallJson = new JSONObject();
                waterfallJson.put("waterfall_name", waterfallName);
                Log.d("track waterfall name ===================== "+waterfallName);
                trackOtherEvent("lt_waterfall_"+adInstType.getAdInstType().toLowerCase(), waterfallJson);
            }
            if(nativeWaterfallReported && adInstType.equals(AdInstType.NativeInters)){
                nativeWaterfallReported = false;
                waterfallJson = new JSONObject();
                waterfallJson.put("waterfall_name", waterfallName);
                Log.d("track waterfall name ===================== "+waterfallName);
                trackOtherEvent("lt_waterfall_"+adInstType.getAdInstType().toLowerCase(), waterfallJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 评分
     */
    public String getEcpmKeyword() {
       return getEcpmKeyword(false);
    }

    /**
     * Returns the keyword cached in storage unless a branch below replaces it, so callers get the
     * last keyword even when no recalculation happens.
     */
    public final String getEcpmKeyword(boolean isTryForceChange) {
        // 取缓存里的值
        String value = StoreUtils.getString(context, ecpmKeywordKey);
        try {
            if(levelOpen){
                Log.d("lgart show count ===================== " + showCount);
                Log.d("lgart try show count ===================== " + tryShowCount);
                Log.d("lgart ecpm all ===================== " + String.format("%.10f", ecpmAll));
                // 计算真实ecpm
                float realEcpm = calcEcpmPerThousand();
                Log.i("lgart ecpm real ===================== " + realEcpm);
                showData = buildShowData();
                ecpmLt = realEcpm;
                // On each forced call for a new user the keyword moves one step: empty to
                // middle_ecpm, middle_ecpm to low_ecpm, then to the level-0 keyword. The last step
                // clears newUser and raises tryShowAll to showMinCount, so init will not treat the
                // device as new after a restart. Any other stored value is kept and written back
                // unchanged.
                if (newUser && isTryForceChange) { // 如果是新用户且被强制调整,就将广告评分值分三次逐级置零
                    // 记录三次评分值
                    if(TextUtils.isEmpty(value)){
                        value = "middle_ecpm";
                    }else if(!TextUtils.isEmpty(value) && value.equals("middle_ecpm")){
                        value = "low_ecpm";
                    }else if(!TextUtils.isEmpty(value) && value.equals("low_ecpm")){
                        newUser = false;
                        if(tryShowAll < showMinCount){
                            tryShowAll = showMinCount;
                            StoreUtils.putInt(context, tryShowAllKey, showMinCount);
                        }
                        value = "ecpm_nativeinters_level:ecpm_0,ecpm_fullscreen_level:ecpm_0";
                    }
                    StoreUtils.putString(context, ecpmKeywordKey, value);
                    // The first-eCPM event needs real revenue and at least three shows in the
                    // current period.
                    if (realEcpm > 0 && showCount > 2) {
                        reportFirstEcpm(realEcpm);
                    }
                } else if (tryShowCount >= showMinCount || isTryForceChange) {
                    //第一次调整广告,直接记录层级,后续按展示率上下调整
                    if(ecpmSaveValue > 0){
                        if (isTryForceChange) { // 如果是连续不能拉起广告,自动降一档
                            // Forced drop: a level of 10 with levelDx 1 becomes 9. The result
                            // never goes below 0.
                            ecpmSaveValue = Math.max(ecpmSaveValue - levelDx, 0);
                        } else {
                            // Example: 9 shows out of 10 tries gives a rate of 90, and (90-70)/10
                            // = 2, so the level rises by levelDx. A rate of 65 gives -0.5, which
                            // leaves the level unchanged.
                            float level = calcShowLevel();
                            if(Math.abs(level)>=1){
                                ecpmSaveValue = Math.max(ecpmSaveValue+(level>0?levelDx:-levelDx),0);
                            }
                        }
                    }else{
                        ecpmSaveValue = realEcpm > 0 ? computeNewEcpm(realEcpm) : 0f;
                    }
                    // The step follows the new level's tier, so the next adjustment at 8 or above
                    // moves by 1 instead of 0.5.
                    updateLevelDx(ecpmSaveValue);
                    StoreUtils.putFloat(context, ecpmSaveValueKey, ecpmSaveValue);
                    // ecpmLevelString caps ecpmSaveValue in memory to its tier's maximum after the
                    // store call above, so the stored value can stay above the cap until the next
                    // save.
                    value = ecpmLevelKeyword();
                    Log.i("lgart ecpm lv ===================== " + ecpmSaveValue);
                    // 重置广告相关的数据
                    StoreUtils.putString(context, ecpmKeywordKey, value);
                    // Only the period counters are cleared; the level and keyword carry over to
                    // the next period.
                    resetData(false);
                }
            }else{
                // When the feature is closed, the saved level and keyword are wiped too, so the
                // next open starts from level 0.
                resetData(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after every call, whichever branch ran; it does nothing itself while the feature is
        // closed.
        reportEcpmData();
        return value;
    }

    /**
     * Returns 0 when either count is zero. Otherwise it returns how many targetShowLevel steps the
     * capped show rate is above (positive) or below (negative) the target.
     */
    public final float calcShowLevel() {
        if (showCount != 0 && tryShowCount != 0) {
            float rate = Math.min(showCount * 100f / tryShowCount, 100);
            Log.d("lgart show rate ===================== "+rate);
            float level = (rate-targetShowRate)/targetShowLevel;
            Log.d("lgart show level ===================== "+level);
            return level;
        }
        return 0;
    }

    /**
     * Step per tier: 0.5 below 8, 1 in [8,18), 3 in [18,45), 5 in [45,100). Values of 100 or more,
     * and negative ones, fall back to 0.5.
     */
    public final float getLevelDxStep(float ecpm) {
        float step = 0.5f;
        boolean is0To8 = ecpm>=0&&ecpm<8;
        boolean is8To18 = ecpm>=8&&ecpm<18;
        boolean is18To45 = ecpm>=18&&ecpm<45;
        boolean is45To100 = ecpm>=45&&ecpm<100;
        if (is0To8) {
            step = 0.5f;
        } else if (is8To18) {
            step = 1;
        } else if (is18To45) {
            step = 3;
        } else if (is45To100) {
            step = 5;
        }
        return step;
    }

    public final void updateLevelDx(float ecpm) {
        levelDx = getLevelDxStep(ecpm);
        StoreUtils.putFloat(context, levelDxKey, levelDx);
        Log.i("lgart dx ===================== val: " + levelDx);
    }

    /**
     * 上报首次评分
     */
    public final void reportFirstEcpm(float ecpm) {
        try {
            boolean isFirstReport = StoreUtils.getBoolean(context, "first_report_ecpm", true);
            if (ecpm > 0 && isFirstReport) {
                JSONObject data = new JSONObject();
                data.put("ecpm_value", ecpm);
                Log.d("track ecpm first ===================== "+ecpm);
                trackOtherEvent("user_ecpm_first", data);
                StoreUtils.putBoolean(context, "first_report_ecpm", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Seeds the level from measured eCPM: at or below 10 the level drops by one tier step. With
     * eCPM 10, a level of -1.5 gives 9. A level of 2 would give 11, but the result is capped at
     * 10, so a high show rate never pushes the seed above the measured value.
     */
    public final float computeNewEcpm(float ecpm) {
        float newEcpm = ecpm;
        reportFirstEcpm(ecpm);
        float level = calcShowLevel();
        if (Math.abs(level) >= 1) {
            newEcpm = ecpm + ( level>0? getLevelDxStep(ecpm): -getLevelDxStep(ecpm));
            // 不超过当前ecpm，且不低于0
            newEcpm = Math.max(Math.min(newEcpm, ecpm), 0);
        }
        return newEcpm;
    }

    public void trackOtherEvent(String eventName, JSONObject data) {
        Log.d("track ecpm other ===================== "+data);
        EventTracker.getInstance().track(10, eventName, data);
    }

    /**
     * 广告加载状态
     * @param errorMessage 广告加载错误信息
     */
    public void updateAvailability(AdInstType adInstType, String errorMessage) {
        Log.d("lgart setRecordEnable ===================== adType :" + adInstType);
        boolean isNetworkError = !ToolUtils.getIsNetworkAvailable(context) || errorMessage.contains("443") || errorMessage.contains("Unable to resolve host");
        this.networkAvailable = !isNetworkError;
        Log.d("lgart available ===================== adType :" + adInstType + ", isAvailable:" + this.networkAvailable);
    }

    /**
     * AUTO_BIDDING only takes effect while the stored open flag is true (true if never stored), so
     * a false flag written by setLevelOpen wins over these params.
     */
    public void initParams(EasyParams params) {
        easyParams = params;
        if(params.contains("AUTO_BIDDING") && StoreUtils.getBoolean(context, levelOpenKey, true)){
            this.levelOpen = params.getBoolean("AUTO_BIDDING");
        }
        Log.w("lgart open ===================== flag:"+levelOpen);
    }

    /**
     * Always clears the per-period counters and revenue, in memory and in storage. The saved level
     * and keyword are cleared only when the argument is true.
     */
    public final void resetData(boolean isRemoveTryCount) {
        Log.d("lgart reset data ===================== "+isRemoveTryCount);
        showCount  = 0;
        tryShowCount  = 0;
        tryShowStreak  = 0;
        ecpmAll   = 0;
        StoreUtils.putInt(context, tryShowCountKey,tryShowCount);
        StoreUtils.putInt(context, showCountKey,showCount);
        StoreUtils.putFloat(context, ecpmAllKey, 0f);
        if(isRemoveTryCount){
            ecpmSaveValue = 0f;
            StoreUtils.putFloat(context, ecpmSaveValueKey,ecpmSaveValue);
            StoreUtils.putString(context, ecpmKeywordKey,"");
        }
    }

    /**
     * Both ad types get the same level string. For example, level 9 gives
     * "ecpm_nativeinters_level:ecpm_9.0,ecpm_fullscreen_level:ecpm_9.0".
     */
    public final String ecpmLevelKeyword() {
        return "ecpm_nativeinters_level:ecpm_" + ecpmLevelString() + ",ecpm_fullscreen_level:ecpm_" + ecpmLevelString();
    }

    // 将ecpm值设置为阶梯离散值: 0-8以0.5为步长(最高7.5), 8-18以1为步长(最高15), 18-45以3为步长(最高39), 45以上以5为步长(最高80)
    public final String ecpmLevelString() {
        // A negative level matches no range and stays "0.0".
        String levelString = "0.0";
        if(ecpmSaveValue >= 0 && ecpmSaveValue <8 ){
            if(ecpmSaveValue > 7.5){
                ecpmSaveValue = 7.5f;
            }
            // Below 8 the level snaps down to a 0.5 step. For 3.7, Math.round gives 4 and the
            // decimal is 7, so the result is "3.5". For 3.2 the result is "3.0". A value of 7.9 is
            // first capped to 7.5 and yields "7.5". The "rounded-1" branch relies on Math.round
            // having rounded up whenever the decimal is 5 or more.
            float finalValue = (float) Math.round(ecpmSaveValue*10)/10;
            int rounded = Math.round(finalValue);
            int decimal = Math.round(finalValue*10)%10;
            if(decimal >0 && decimal < 5){
                levelString = rounded+".0";
            }else if(decimal >= 5){
                levelString = rounded-1+".5";
            }else {
                levelString = rounded+".0";
            }
        }else if(ecpmSaveValue >= 8 && ecpmSaveValue <18 ){
            if(ecpmSaveValue > 15){
                ecpmSaveValue = 15;
            }
            levelString = (int)Math.floor(ecpmSaveValue)+ ".0";
        }else if(ecpmSaveValue >= 18 && ecpmSaveValue < 45){
            if(ecpmSaveValue > 39){
                ecpmSaveValue = 39;
            }
            // Integer division snaps down to a multiple of 3: 25.7 gives floor 25, then 25/3*3 =
            // 24, so "24.0"; 40 is capped to 39 and gives "39.0".
            levelString = (int)Math.floor(ecpmSaveValue)/3 * 3 + ".0";
        }else if(ecpmSaveValue >= 45){
            if(ecpmSaveValue > 80){
                ecpmSaveValue = 80;

            }
            // 47 snaps to "45.0"; anything above 80 is capped to 80.
            levelString = (int)Math.floor(ecpmSaveValue)/5 * 5 + ".0";
        }
        return levelString;
    }

    /**
     * Keys are matched by substring, so a longer key containing a known name also applies. A value
     * of the wrong type throws, and the shared catch then stops the remaining keys from being
     * processed.
     */
    public void applyRemoteConfig(JSONObject object) {
        try {
            // Iterate through the object and get all key-value pairs
            Iterator<String> keys = object.keys();
            boolean isReportData = false;
            while (keys.hasNext()) {
                String key = keys.next();
                boolean isReportChange = true;
                if(key.contains(levelOpenKey)){
                    setLevelOpen(object.getBoolean(key));
                }else if(key.contains(targetShowRateKey)){
                    setTargetShowRate(object.getInt(key));
                }else if(key.contains(targetShowLevelKey)){
                    setTargetShowLevel(object.getInt(key));
                }else if(key.contains(showMinCountKey)){
                    setShowMinCount(object.getInt(key));
                }else{
                    isReportChange = false;
                }
                if(isReportChange){
                    isReportData = true;
                    // Each applied key is also put into ecpmData, so remote changes go out with
                    // the next report.
                    ecpmData.put(key, object.getString(key));
                }
            }
            if(isReportData){
                if(ecpmData.length() > 0){
                    reportEcpmData();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setShowMinCount(int count) {
        Log.d("lgart target min count ===================== "+count);
        showMinCount = count;
        if(context != null){
            StoreUtils.putInt(context, showMinCountKey, count);
        }
    }

    /**
     * Writes the flag to storage even when context is null, unlike the other setters, which check
     * for it.
     */
    public final void setLevelOpen(boolean remoteFlag) {
        levelOpen = remoteFlag;
        StoreUtils.putBoolean(context, levelOpenKey, remoteFlag);
    }

    public final void setTargetShowLevel(float level) {
        Log.d("lgart target show level ===================== "+level);
        targetShowLevel = level;
        if(context != null){
            StoreUtils.putFloat(context, targetShowLevelKey, level);
        }
    }

    public final void setTargetShowRate(float rate) {
        Log.d("lgart target show rate ===================== "+rate);
        targetShowRate = rate;
        if(context != null){
            StoreUtils.putFloat(context, targetShowRateKey, rate);
        }
    }

    /**
     * Returns the configured NEW_ id only when it is present and not empty; any other ad type or
     * missing id gives "".
     */
    public final String getNewPosId(AdInstType adInstType){
        switch (adInstType){
            case IntersVideo:{
                if(easyParams != null && easyParams.contains("NEW_INTER_VIDEO_POS_ID") && !TextUtils.isEmpty(easyParams.getString("NEW_INTER_VIDEO_POS_ID"))){
                    return easyParams.getString("NEW_INTER_VIDEO_POS_ID");
                }
            } break;
            case NativeInters:{
                if(easyParams != null && easyParams.contains("NEW_NATIVE_INTERS_POS_ID") && !TextUtils.isEmpty(easyParams.getString("NEW_NATIVE_INTERS_POS_ID"))){
                    return easyParams.getString("NEW_NATIVE_INTERS_POS_ID");
                }
            } break;
        }
        return "";
    }

    /**
     * Revenue per thousand shows: ecpmAll 0.05 over 5 shows gives 0.05*1000/5 = 10. It is 0 when
     * either value is zero.
     */
    public final float calcEcpmPerThousand() {
        float ecpm = 0;
        // 千次展示
        if (ecpmAll != 0 && showCount!= 0) {
            ecpm = ecpmAll * 1000 / showCount;
        }
        return ecpm;
    }

    /**
     * Text snapshot for show_data; the rate is 0 when either count is zero, and unlike
     * calcShowLevel it is not capped at 100.
     */
    public final String buildShowData() {
        float showRate = 0;
        if (showCount != 0 && tryShowCount != 0) {
            showRate = showCount * 100f / tryShowCount;
        }
        return "isNewUser:"+newUser +",showMinCount:"+showMinCount +",showCnt:"+ showCount+",tryShowCnt:"+ tryShowCount+",rate:"+showRate;
    }

    /**
     * Adds revenue as given, without checking the ad type or the sign, and persists the running
     * total after each show.
     */
    public void addRevenue(AdInstType adInstType, float revenue){
        ecpmAll += revenue;
        StoreUtils.putFloat(context, ecpmAllKey,ecpmAll);
        Log.d("lgart ad revenue ===================== adInstType:"+adInstType +" revenue:"+ecpmAll);
    }
}
