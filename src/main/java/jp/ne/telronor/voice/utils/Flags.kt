/*
 * Flags groups the app's fixed codes as nested enum classes, and each constant carries its raw
 * String or Int in `value` for callers to compare or store instead of the enum name. The class
 * itself has no fields or methods and only serves as a namespace for these enums.
 */
package jp.ne.telronor.voice.utils

class Flags()
{
    //性別
    public enum class  Gender(val value: Int){
        Male(0),
        Female(1);
    }
    //会員タイプ
    //自分、会員、キャスト、管理者
    enum class UserType(val value: String) {
        Self("0"),
        User("1"),
        Cast("2"),
        Admin("9");
    }
    public enum class  UserLoginFlags(val value: String){
        /**
         * The codes are not consecutive (9, 1, 5), so match on `value` and never on ordinal
         * position.
         */
        Inactive("9"),Active("1"),Busy("5");
    }
    //画像タイプ
    //デフォルト、アップロード
    public enum class  ImgType(val value: String){
        Default("1"),Upload("2");
    }
    //キャストフラグ(Cast_Flag)
    //会員、キャスト
    public enum class  CastFlag(val value: String){
        User("0"),Cast("1");
    }
    //管理者フラグ(Admin_Flag)
    //会員、管理者
    public enum class  AdminFlag(val value: String){
        User("0"),Admin("1");
    }

    //CallType
    public enum class  CallType(val value: String){
        CoinCall("CoinCall"),FreeTicket("FreeTicket"),TrialCall("TrialCall"), PointCall("PointCall");
    }

    public enum class ChatMsgType(val value: String) {
        /**
         * The codes skip "2", so ordinal and `value` drift apart from Gift onward.
         */
        Stamp("0"),Voice("1"),Gift("3"),Call("4"),MissedCall("5");
    }

    //ストアURL
    public enum class Common(val value: String) {
        /**
         * The first link uses the market: scheme, which the Play Store app opens; the second is
         * the same listing as a web link.
         */
        GooglePlayUrlByMarket("market://details?id=jp.ne.telronor.voice"),
        GooglePlayUrlByPlay("https://play.google.com/store/apps/details?id=jp.ne.telronor.voice");
    }

    public enum class  VoiceRecordType(val value: String) {
        Messaging("0"),Recording("1");
    }

    public enum class CastStandBy(val value: String) {
        On("0"),Off("1");
    }

    public enum class CoinHisType(val value: String)
    {
        Call("30030"),
        Gift("30010")
    }

    public enum class TimerType(val value: String)
    {
        Calling("calling"),
        Incoming("incoming")
    }

    public enum class TimerRun(val value: String) {Start("start"),Stop("stop");}
    public enum class  BlockMode(val value: String) {Block("Block"),Maintain("Maintain"),Update("Update");}

    //Status
    public enum class Status(val value:Int)
    {
        /**
         * Status is the only enum here besides Gender that carries an Int; codes fall from 100 for
         * Success down to 10.
         */
        Success(100), No_Data(95), Api_Exception(90), Invaild_Token(85),
        data_blank(81),
        invaild_param(80), validation_fail(75),
        unlogin(70),
        auth_fail(60),
        app_update(55),
        maintenance(50),
        blacklist(40),no_point(30),hold(20),network_error(10)
    }
}
