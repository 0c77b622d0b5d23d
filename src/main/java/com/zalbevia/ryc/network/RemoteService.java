/*
 * Retrofit declarations of the backend's endpoints and their base addresses. Each method is a POST
 * that returns a Call of an untyped JSON map, which RYCallback then unwraps by status and data.
 * Methods marked @FormUrlEncoded send their @Field parameters as form fields, and the others send
 * an empty body. Paths under /logined/ and /public/ are declared the same way here. Every request
 * gets the Authorization header from RemoteHelper's interceptor either way.
 */
package com.zalbevia.ryc.network;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface RemoteService {

    /**
     * RemoteHelper.create() uses BASE_URL, while create(String) accepts any base, such as URL01.
     */
    interface ServersUrl {
       /**
        * Every path below starts with "/", so Retrofit resolves it from the host root, and any
        * path segment added to this base would be dropped.
        */
       String BASE_URL = "https://api.charging.example";
       /**
        * This base carries its own port, so services built on it connect there instead of the
        * default HTTPS port.
        */
       String URL01 = "https://cloud.charging.example:10750";

    }

    /*
    用户登陆
     */
    @FormUrlEncoded
    @POST("/public/user/loginByApp.action")
    Call<Map<String, Object>> loginByApp(@Field("loginName") String loginName, @Field("password") String password);

    /*
    用户退出登陆
     */
    @POST("/public/user/logout.action")
    Call<Map<String, Object>> logout();

    /*
    修改用户卡车型信息
     */
    @FormUrlEncoded
    @POST("/logined/account/updateCardModelId.action")
    Call<Map<String, Object>> updateCardModelId(@Field("carModelId") int carModelId);

    /*
         电站信息列表
     */
    @FormUrlEncoded
    @POST("/public/station/getStationList.action")
    Call<Map<String, Object>> getStationList(@Field("longitude") double longitude,
                                             @Field("latitude") double latitude,
                                             @Field("filterMode") int filterMode,
                                             @Field("e") String keyword,
                                             @Field("cityId") int cityId);
    /*
       获取区县列表接口
    */
    @FormUrlEncoded
    @POST("/public/area/getDistrictList.action")
    Call<Map<String, Object>> getDistrictList(@Field("cityId")  int cityId);

    /*
         获取城市列表接口
      */
    @POST("/public/area/getCityList.action")
    Call<Map<String, Object>> getCityList();

    /*
     查询 充电记录 查询 充电记录
     */
    @FormUrlEncoded
    @POST("/logined/charge/getChargeRecord.action")
    Call<Map<String, Object>> getChargeRecord(@Field("month")String month);

    /*
    根据车牌查询停车记录
     */
    @FormUrlEncoded
    @POST("/public/parkingPay/getRecord.action")
    Call<Map<String, Object>> getRecord(@Field("carNum") String carNum);

    /*
        用户注册接口
         */
    @FormUrlEncoded
    @POST("/public/user/register.action")
    Call<Map<String, Object>> register(
            @Field("phone") String phone,
            @Field("idCardNo") String idCardNo,
            @Field("password") String password,
            @Field("passwordConfirm") String passwordConfirm,
            @Field("verifyCode") String verifyCode,
            @Field("name") String name,
            @Field("carModelId") int carModelId);

    /*
    获取注册验证码接口
    */
    @FormUrlEncoded
    @POST("/public/user/registerGetVerifyCode.action")
    Call<Map<String, Object>> registerGetVerifyCode(@Field("phone") String phone);

    /*
    获取找回密码的验证码接口
     */
    @FormUrlEncoded
    @POST("/public/user/forgetPwdGetVerifyCode.action")
    Call<Map<String, Object>> forgetPwdGetVerifyCode(@Field("phone") String phone);

    /*
    找回密码接口
     */
    @FormUrlEncoded
    @POST("/public/user/resetPwd.action")
    Call<Map<String, Object>> resetPwd(@Field("phone") String phone,
                                       @Field("password") String password,
                                       @Field("passwordConfirm") String passwordConfirm,
                                       @Field("verifyCode") String verifyCode);

    /*
    查询用户充电状态
    */
    @POST("/logined/charge/getUserStatus.action")
    Call<Map<String, Object>> getUserStatus();


    /**
     * Unlike the other endpoints, this path sits outside the /public and /logined trees. On a
     * service from create() it resolves against BASE_URL's host, so reaching another server needs
     * a service from RemoteHelper.create(String). It sends license, userName and password as form
     * fields and, like every call here, passes through the interceptor that adds the Authorization
     * header and handles 551.
     */
    @FormUrlEncoded
    @POST("/plcp/wapApp")
    Call<Map<String, Object>> wapApp(@Field("license") String license,
                                     @Field("userName") String userName,
                                     @Field("password") String password);

    /*
    查询用户的充值规则
     */
    @POST("/logined/account/findRechargeRuleByUser.action")
    Call<Map<String, Object>> findRechargeRuleByUser();


    /*
    查询用户账户信息
     */
    @POST("/logined/account/getAccountInfo.action")
    Call<Map<String, Object>> getAccountInfo();

    /*
       卡充值记录
        */
    @FormUrlEncoded
    @POST("/logined/account/cardRechargeRecord.action")
    Call<Map<String, Object>> cardRechargeRecord(@Field("rechargeMonth") String rechargeMonth);

    /*
   卡充值
    */
    @FormUrlEncoded
    @POST("/logined/account/cardRecharge.action")
    Call<Map<String, Object>> cardRecharge(@Field("cardNum") String cardNum, @Field("cardPassword") String cardPassword);

    /*
    查询 充值记录 查询 充值记录
    */
    @FormUrlEncoded
    @POST("/logined/account/getRechargeRecord.action")
    Call<Map<String, Object>> getRechargeRecord(@Field("rechargeMonth") String rechargeMonth);


    /*
    支付宝充值
     */
    @FormUrlEncoded
    @POST("/logined/account/accountRechargeByAliPay.action")
    Call<Map<String, Object>> accountRechargeByAliPay(@Field("money") double money);


    /*
    微信钱包充值 accountRechargeByWxAppPay
     */
    @FormUrlEncoded
    @POST("/logined/account/accountRechargeByWxAppPay.action")
    Call<Map<String, Object>> accountRechargeByWxAppPay(@Field("money") double money);


    /*
        查询停车费接口
         */
    @FormUrlEncoded
    @POST("/public/parkingPay/getParkingInfo.action")
    Call<Map<String, Object>> getParkingInfo(@Field("carNum") String carNum);

    /*
         停车缴费 微信缴费
         */
    @FormUrlEncoded
    @POST("/public/parkingPay/payByWxApp.action")
    Call<Map<String, Object>> payByWxApp(@Field("carNum") String carNum,
                                         @Field("stationName") String stationName,
                                         @Field("inParkTime") String inParkTime,
                                         @Field("parkTime") String parkTime,
                                         @Field("money") double money);

    /*
       停车缴费 支付宝缴费
       */
    @FormUrlEncoded
    @POST("/public/parkingPay/payByAliApp.action")
    Call<Map<String, Object>> payByAliApp(@Field("carNum") String carNum,
                                          @Field("stationName") String stationName,
                                          @Field("inParkTime") String inParkTime,
                                          @Field("parkTime") String parkTime,
                                          @Field("money") double money);

    /*
    获取品牌列表（品牌列表接口）
     */
    @POST("/public/carInfo/getBrands.action")
    Call<Map<String, Object>> getBrands();

    /*
    获取品牌列表（树形结构）接口
     */
    @POST("/public/carInfo/getBrandsTree.action")
    Call<Map<String, Object>> getBrandsTree();

    /*
    获取车型列表接口
     */
    @FormUrlEncoded
    @POST("/public/carInfo/getModel.action")
    Call<Map<String, Object>> getModel(@Field("brandsId") int brandsId);

    /*
        app版本检查
         */
    @POST("/public/app/getAppVersion.action")
    Call<Map<String, Object>> getAppVersion();

    /*
    查询充电状态接口
     */
    @FormUrlEncoded
    @POST("/logined/charge/queryCharge.action")
    Call<Map<String, Object>> queryCharge(@Field("pileId") String pileId);

    /*
    开始充电
     */
    @FormUrlEncoded
    @POST("/logined/charge/startCharge.action")
    Call<Map<String, Object>> startCharge(@Field("pileId") String pileId,
                                            @Field("chargeType") int chargeType,
                                            @Field("time") String time,
                                            @Field("degree") String degree);

    /*
    停止充电
     */
    @FormUrlEncoded
    @POST("/logined/charge/stopCharge.action")
    Call<Map<String, Object>> stopCharge(@Field("pileId") String pileId);

    /*
    通过订单号查询充电信息
     */
    @FormUrlEncoded
    @POST("/logined/account/orderNumQuery.action")
    Call<Map<String, Object>> orderNumQuery(@Field("orderNum") String orderNum);

    /*
    通过二维码获取pileId
     */
    @FormUrlEncoded
    @POST("/logined/charge/getPileIdByQrCode.action")
    Call<Map<String, Object>> getPileIdByQrCode(@Field("qrCode") String qrCode);


}
