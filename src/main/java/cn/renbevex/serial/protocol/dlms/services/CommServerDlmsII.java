/*
 * Routes DLMS meter requests (reads, writes, block reads and writes, capture-object and profile
 * reads, actions and raw sends) to one of two protocol objects made in the constructor: the HDLC
 * object HXHdlcDLMSII, or HXGateWayDLMSII when HXFramePara.commProtocol is 5. Most request methods
 * follow one path: convert the OBIS string with dlmsService.fnChangeOBIS, decode StrsysTitleC into
 * sysTitleC, pick DestAddr from CommDeviceType, fill WriteData, send through the chosen protocol
 * object, then pass the reply bytes to a dlmsService parser that fills or replaces the
 * TranXADRAssist. The HXFramePara passed in is changed in place, so OBISattri, DestAddr,
 * WriteData, firstFrame and authenticationFrame carry over to the next call that reuses it;
 * readBlock is the only method that works on a clone. Most methods catch exceptions, report the
 * message to listener when one is set, and signal failure through errMsg, an unset aResult or an
 * empty list.
 */
package cn.renbevex.serial.protocol.dlms.services;

import android.text.TextUtils;
import android.util.Log;

import cn.renbevex.serial.HexDevice;
import cn.renbevex.serial.HexStringUtil;
import cn.renbevex.serial.model.CommPara;
import cn.renbevex.serial.model.HXFramePara;
import cn.renbevex.serial.model.TranXADRAssist;
import cn.renbevex.serial.protocol.dlms.HXGateWayDLMSII;
import cn.renbevex.serial.protocol.dlms.HXHdlcDLMSII;
import cn.renbevex.serial.protocol.iComm.AbsCommActionII;
import cn.renbevex.serial.protocol.iComm.AbsCommServerII;

import java.util.ArrayList;
import java.util.List;

//类说明：DLMS逻辑与协议分层实现类，可直接调用
public class CommServerDlmsII extends AbsCommServerII {
    /**
     * Used only as the prefix of the error printed by openDevice.
     */
    private static final String TAG=CommServerDlmsII.class.getSimpleName();
    /**
     * Handles every request whose commProtocol is not 5, and every call to ReadProfiles,
     * readCaptureBurden, actionAndRead, sendByte and sendUpgrade whatever commProtocol holds.
     */
    private HXHdlcDLMSII DLMSProtocol;
    //网关通道
    private HXGateWayDLMSII gateWayDLMS;
    /**
     * Both protocol objects are made once per server and reused by every call, so any state they
     * keep lasts as long as this instance.
     */
    public CommServerDlmsII(){
        DLMSProtocol=new HXHdlcDLMSII();
        gateWayDLMS=new HXGateWayDLMSII();
    }

    //通过串口连接
    @Override
    public AbsCommActionII openDevice(AbsCommActionII commDevice, CommPara cpara) {
        // Returns the same device object on success; a false from openDevice() and a thrown
        // exception both give null, so callers must null-check the result.
        AbsCommActionII openedDevice = null;
        try {
            boolean blOpen = commDevice.openDevice();
            if (!blOpen)
                return null;
            openedDevice = commDevice;

        } catch (Exception ex) {
            System.out.println(TAG+ex.getMessage());
        }
        return openedDevice;
    }
    @Override
    public boolean close(AbsCommActionII commDevice) {
        // Stays false when closeDevice throws; the exception message is printed and not passed on.
        boolean blClose = false;
        try {
            blClose = commDevice.closeDevice();
        }catch (Exception ex){
            System.out.println(ex.getMessage());
        }

        return blClose;
    }
    /*
     * 读取系统，返回data
     *
     * */
    @Override
    public TranXADRAssist read(HXFramePara paraModel,AbsCommActionII commDevice,TranXADRAssist assist){

        // Every field set here on paraModel (OBISattri, sysTitleC, DestAddr, WriteData) stays set
        // after the call returns.
        try{

            paraModel.OBISattri = dlmsService.fnChangeOBIS(assist.obis);
            paraModel.sysTitleC = HexStringUtil.hexToByte(paraModel.StrsysTitleC);
            //通信方式，0：光电，1：RS232.
            if (paraModel.CommDeviceType == 1||(paraModel.commProtocol==0&&paraModel.CommDeviceType==6)) {
                //如果是串口方式
                paraModel.DestAddr = HexStringUtil.GetCommuniteMeterAddr(paraModel.strMeterNo,paraModel.meterType);
            } else if (paraModel.CommDeviceType == 3) {
                //红外模块方式
                paraModel.DestAddr =HexStringUtil.GetCommuniteMeterAddr(paraModel.strMeterNo,paraModel.meterType);
            } else if(paraModel.CommDeviceType ==5){
                //M-BUS
                paraModel.DestAddr=HexStringUtil.GetMbusMeterAddr(paraModel.strMeterNo);
            }
            else {
                // Only read has this fallback branch, so DestAddr is recomputed for any device
                // type; in the other methods an unmatched CommDeviceType keeps whatever DestAddr
                // paraModel already held.
                paraModel.DestAddr = HexStringUtil.GetCommuniteMeterAddr(paraModel.strMeterNo,paraModel.meterType);
            }

            // read sends assist.writeData unchanged, while write and writeBlock build WriteData
            // with GetXADRCode.
            paraModel.WriteData=assist.writeData;
            byte[] recByt;
            if(paraModel.commProtocol==5){
                // For the gateway, the address chosen by device type above is overwritten with the
                // bytes from getMeterNo.
                paraModel.DestAddr=getMeterNo(paraModel.strMeterNo);
                recByt = gateWayDLMS.read(paraModel,commDevice);
            }
            else{
                recByt = DLMSProtocol.read(paraModel, commDevice);
            }
            // The raw reply is stored even when null or empty; in that case errMsg is replaced
            // only if ErrTxt is non-null, and aResult keeps the value it came in with.
            assist.recBytes=recByt;
            if (recByt == null||recByt.length==0) {
                //出错了，设置错误信息
                if(paraModel.ErrTxt!=null)
                    assist.errMsg=paraModel.ErrTxt;
            }else {
                assist.recStrData=HexStringUtil.bytesToHexString(assist.recBytes);
                //电量信息，走这里
                if(assist.dataType==700){
                    // dataType 700 is parsed by TranBillingCodeNew and every other type by
                    // tranXADRCode; each returns the assist that replaces the local one.
                    assist = dlmsService.TranBillingCodeNew(recByt,assist);
                } else{//普通信息，走这里
                    assist=dlmsService.tranXADRCode(recByt,assist);
                }
                // Success is judged by recStrData being non-empty after parsing, not by any result
                // from the parser.
                if(!TextUtils.isEmpty(assist.recStrData)&&assist.recStrData.length()>0)
                    assist.aResult=true;
            }
        }
        catch (Exception ex){
            // On an exception the message goes to the debug print, to listener and into errMsg;
            // aResult is left untouched.
            if(debugMode){
                System.out.println("HexUsbSerial Read异常，错误="+ex.getMessage());
            }
            if(listener!=null){
                listener.onFailure(ex.getMessage());
            }
            assist.errMsg=ex.getMessage();
        }
        if(debugMode){
            Log.v("HexUsbSerial 数据解析Read", "数据接收="+assist.value);
        }
        return assist;
    }

    /*
   *
   * 写入数据块
   * */
    @Override
    public TranXADRAssist writeBlock(HXFramePara paraModel,AbsCommActionII commDevice,List<TranXADRAssist> assists){


        // All assists are encoded together into one WriteData by GetXADRCode(List), but only the
        // first element's obis is used for addressing and only that element receives aResult,
        // value and errMsg; the others are not changed. There is no fallback address branch here.
        try{

            paraModel.OBISattri = dlmsService.fnChangeOBIS(assists.get(0).obis);
            paraModel.sysTitleC = HexStringUtil.hexToByte(paraModel.StrsysTitleC);
            //通信方式，0：光电，1：RS232.
            if (paraModel.CommDeviceType == 1||(paraModel.commProtocol==0&&paraModel.CommDeviceType==6)) {
                //如果是串口方式
                paraModel.DestAddr = HexStringUtil.GetCommuniteMeterAddr(paraModel.strMeterNo,paraModel.meterType);
            } else if (paraModel.CommDeviceType == 3) {
                //红外模块方式
                paraModel.DestAddr =HexStringUtil.GetCommuniteMeterAddr(paraModel.strMeterNo,paraModel.meterType);
            } else if(paraModel.CommDeviceType ==5){
                //M-BUS
                paraModel.DestAddr=HexStringUtil.GetMbusMeterAddr(paraModel.strMeterNo);
            }

            paraModel.WriteData =dlmsService.GetXADRCode(assists);
            if(paraModel.commProtocol==5){
                paraModel.DestAddr=getMeterNo(paraModel.strMeterNo);
                assists.get(0).aResult = gateWayDLMS.write(paraModel, commDevice);
            } else{
                assists.get(0).aResult = DLMSProtocol.write(paraModel, commDevice);
            }

            // value is copied from paraModel.actionResult after the write call returns.
            assists.get(0).value=paraModel.actionResult;
        }
        catch (Exception ex){
            System.out.print(ex.getMessage());
            if(listener!=null){
                listener.onFailure(ex.getMessage());
            }
            assists.get(0).errMsg=ex.getMessage();
        }
        if(debugMode){
            Log.v("数据解析Write", "数据接收="+assists.get(0).aResult+"||type="+assists.get(0).dataType);
        }
        return assists.get(0);
    }

    /*
   *
   * 读取数据块
   * */
    @Override
    public synchronized List<TranXADRAssist> readBlock(HXFramePara paraModel, AbsCommActionII commDevice, TranXADRAssist assist){

        //如果需要自动采集，读取采集对象
        HXFramePara pModel=paraModel.clone();

            //自动抄表，获取采集对象
            if(assist.isAutoReadCapture){
                // ReadCaptureNew gets the caller's paraModel, not the clone, so its changes
                // (OBISattri, WriteData set to "", flags cleared) land on the caller's object
                // while pModel keeps the values copied before the capture read.
                assist=ReadCaptureNew(paraModel,commDevice,assist);
                //获取成功后重置，直接读取数据
                pModel.authenticationFrame=false;
                // The clone copied both flags before the capture read, so they are cleared here as
                // well; this happens whenever isAutoReadCapture is set, even if the capture read
                // failed.
                pModel.firstFrame=false;
            }

        // Returned empty if an exception occurs before a parser result is assigned.
        List<TranXADRAssist> dataList = new ArrayList<>();

        try {
            pModel.OBISattri = dlmsService.fnChangeOBIS(assist.obis);
            pModel.sysTitleC = HexStringUtil.hexToByte(pModel.StrsysTitleC);
            //通信方式，0：光电，1：RS232.
            if (pModel.CommDeviceType == 1||(pModel.commProtocol==0&&pModel.CommDeviceType==6)) {
                //如果是串口方式
                pModel.DestAddr = HexStringUtil.GetCommuniteMeterAddr(pModel.strMeterNo,pModel.meterType);
            } else if (pModel.CommDeviceType == 3) {
                //红外模块方式
                pModel.DestAddr =HexStringUtil.GetCommuniteMeterAddr(pModel.strMeterNo,pModel.meterType);
            } else if(pModel.CommDeviceType ==5){
                //M-BUS
                pModel.DestAddr=HexStringUtil.GetMbusMeterAddr(pModel.strMeterNo);
            }

            // The request body for block reads comes from assist.processWriteData, not
            // assist.writeData.
            pModel.WriteData=assist.processWriteData;
            byte[] recByt;
            if(pModel.commProtocol==5){
                pModel.DestAddr=getMeterNo(pModel.strMeterNo);
                recByt = gateWayDLMS.read(pModel,commDevice);
            } else{
                recByt = DLMSProtocol.read(pModel, commDevice);
            }
            // An empty or null reply is the one failure path that returns a non-empty list: a
            // single element, the incoming assist, with aResult false.
            if(recByt == null||recByt.length==0){
                assist.aResult=false;
                dataList.add(assist);
                return dataList;
            }

            if(debugMode){
                Log.v("readBlock",HexStringUtil.bytesToHexString(recByt));
            }

                //费率读取
            if (assist.dataType == 600) {
                // Dispatch by dataType: 600 uses getTranRate; 601 and 602 both use
                // getBlockTranRate; 900 uses getDisplay; 902 uses getMeterTask; 904 uses
                // TranBillingListByCustom; any other value uses TranBillingList.
                dataList=dlmsService.getTranRate(recByt,assist);
            }
            else if (assist.dataType == 601) {
                dataList=dlmsService.getBlockTranRate(recByt,assist);

            }else if(assist.dataType == 602){
                dataList=dlmsService.getBlockTranRate(recByt,assist);
            }
            else if (assist.dataType == 900) {
                dataList=dlmsService.getDisplay(recByt,assist);

            }
            else if (assist.dataType == 902) {
               dataList= dlmsService.getMeterTask(recByt,assist);

            }
            else if (assist.dataType == 904) {
                dataList=dlmsService.TranBillingListByCustom(recByt,assist);

            }else{

                dataList= dlmsService.TranBillingList(recByt,assist);
            }

            // The raw bytes and the success flag go only on the first list element, and the
            // incoming assist is flagged too. If a parser returns an empty list, get(0) throws,
            // the catch below runs and the empty list is returned.
            dataList.get(0).recBytes=recByt;
            dataList.get(0).aResult=true;
            assist.aResult=true;

        } catch (Exception ex) {
            // Exceptions are only printed and sent to listener; nothing is recorded on assist or
            // in the list.
            System.out.println("HexUsbSerial ReadBlockNew数据接收错误=" + ex.getMessage());
            if(listener!=null){
                listener.onFailure(ex.getMessage());
            }
        }
        return dataList;
    }

    /*
     *
     * 读取保存的捕获对象
     * 返回捕获对象的内容
     * */
    public synchronized List<TranXADRAssist> ReadCapture(HXFramePara paraModel, AbsCommActionII commDevice) {
        // Reads the OBIS already in paraModel.OBISattri (passed through fnChangeOBIS again) with
        // whatever WriteData paraModel holds, and parses the reply into a new list with
        // TranBillingCode instead of filling an assist.
        List<TranXADRAssist> dataList = new ArrayList<>();
        try {

            paraModel.OBISattri = dlmsService.fnChangeOBIS(paraModel.OBISattri);
            paraModel.sysTitleC = HexStringUtil.hexToByte(paraModel.StrsysTitleC);
            //通信方式，0：光电，1：RS232.
            if (paraModel.CommDeviceType == 1||(paraModel.commProtocol==0&&paraModel.CommDeviceType==6)) {
                //如果是串口方式
                paraModel.DestAddr = HexStringUtil.GetCommuniteMeterAddr(paraModel.strMeterNo,paraModel.meterType);
            } else if (paraModel.CommDeviceType == 3) {
                //红外模块方式
                paraModel.DestAddr =HexStringUtil.GetCommuniteMeterAddr(paraModel.strMeterNo,paraModel.meterType);
            } else if(paraModel.CommDeviceType ==5){
                //M-BUS
                paraModel.DestAddr=HexStringUtil.GetMbusMeterAddr(paraModel.strMeterNo);
            }

            if(debugMode){
                Log.v("ReadCapture","准备开始捕获对象="+paraModel.OBISattri);
            }
            byte[] recByt;
            if(paraModel.commProtocol==5){
                paraModel.DestAddr=getMeterNo(paraModel.strMeterNo);
                recByt = gateWayDLMS.read(paraModel,commDevice);
            } else{
                recByt = DLMSProtocol.read(paraModel, commDevice);
            }
            if(debugMode){
                Log.v("ReadCapture","读取捕获对象结束="+HexStringUtil.bytesToHexString(recByt));
            }
            if(recByt == null||recByt.length==0){
                return dataList;
            }

            dataList= dlmsService.TranBillingCode(recByt);
            // Only the first parsed element is flagged; an empty parse makes get(0) throw, and the
            // empty list is returned from the catch path.
            dataList.get(0).aResult=true;

        } catch (Exception ex) {
            if(debugMode){
                Log.e("ReadCapture","数据接收错误=" + ex.getMessage());
            }
            if(listener!=null){
                listener.onFailure(ex.getMessage());
            }
        }
        return dataList;
    }

    /*
     *
     * 读取保存的捕获对象
     * 返回捕获对象的内容
     * */
    public synchronized TranXADRAssist ReadCaptureNew(HXFramePara paraModel, AbsCommActionII commDevice,TranXADRAssist assist) {

        // Reads a capture object into assist and, when isAutoReadScale is set, fetches scale and
        // unit for every captured entry, all on the caller's paraModel.
        try {

            //如果没有设置捕获对象，则使用对应的曲线类
            if(assist.captureObis.length()==0){
                assist.captureObis=assist.obis;
                // With no captureObis, the obis has its last character replaced by "3": for
                // example "ABC2" becomes "ABC3".
                assist.captureObis=assist.captureObis.substring(0,assist.captureObis.length()-1)+"3";
            }
            paraModel.OBISattri = dlmsService.fnChangeOBIS(assist.captureObis);
            // Cleared so that no payload left in paraModel from an earlier call goes out with the
            // capture read.
            paraModel.WriteData = "";
            paraModel.sysTitleC = HexStringUtil.hexToByte(paraModel.StrsysTitleC);
            //通信方式，0：光电，1：RS232.
            if (paraModel.CommDeviceType == 1||(paraModel.commProtocol==0&&paraModel.CommDeviceType==6)) {
                //如果是串口方式
                paraModel.DestAddr = HexStringUtil.GetCommuniteMeterAddr(paraModel.strMeterNo,paraModel.meterType);
            } else if (paraModel.CommDeviceType == 3) {
                //红外模块方式
                paraModel.DestAddr =HexStringUtil.GetCommuniteMeterAddr(paraModel.strMeterNo,paraModel.meterType);
            } else if(paraModel.CommDeviceType ==5){
                //M-BUS
                paraModel.DestAddr=HexStringUtil.GetMbusMeterAddr(paraModel.strMeterNo);
            }

            if(debugMode){
                Log.v("ReadCapture","准备开始捕获对象="+paraModel.OBISattri);
            }
            byte[] recByt;
            if(paraModel.commProtocol==5){
                paraModel.DestAddr=getMeterNo(paraModel.strMeterNo);
                recByt = gateWayDLMS.read(paraModel,commDevice);
            } else{
                recByt = DLMSProtocol.read(paraModel, commDevice);
            }
            if(debugMode){
                Log.v("ReadCapture","读取捕获对象结束="+HexStringUtil.bytesToHexString(recByt));
            }
            // An empty reply returns assist unchanged: aResult is not set and both flags stay as
            // they were.
            if(recByt == null||recByt.length==0){
                return assist;
            }

            assist.recBytes=recByt;
            assist.recStrData= HexStringUtil.bytesToHexString(assist.recBytes);
            // The assist returned by TranBillingCodeNew is the one whose structList is scanned
            // below.
            assist= dlmsService.TranBillingCodeNew(recByt,assist);
            assist.aResult=true;
            // Both flags are cleared on paraModel only after a successful capture read, so later
            // calls reusing this paraModel run with them off.
            paraModel.firstFrame=false;
            paraModel.authenticationFrame=false;
            //如果开启自动读取量纲，则抄读捕获对象里面的所有量纲及单位
            if(assist.structList!=null&&assist.structList.size()>0&&assist.isAutoReadScale){

                //自动读取单位
                for (int m=0;m<assist.structList.size();m++){
                    //准备读取量纲及单位
                    String obis=assist.structList.get(m).obis;
                    // Entries with an empty obis are skipped. Each read reuses paraModel with
                    // OBISattri overwritten, so after the loop it holds the last scale request.
                    if(obis.length()>0){
                        System.out.println("准备读取量纲及单位||size="+assist.structList.size()+"，当前obis="+obis+"||pos="+m);
                        // The last character is replaced by "300": for example "ABC2" becomes
                        // "ABC300".
                        obis=obis.substring(0,obis.length()-1)+"300";
                        paraModel.OBISattri=dlmsService.fnChangeOBIS(obis);
                        // Each scale read picks the protocol object by commProtocol, the same way
                        // the capture read did.
                        recByt= paraModel.commProtocol==5 ? gateWayDLMS.read(paraModel,commDevice)
                                : DLMSProtocol.read(paraModel,commDevice);
                        // An empty reply sets errMsg but the loop goes on, and later successes do
                        // not clear it; a reply of 1 to 5 bytes sets neither errMsg nor scale.
                        if(recByt.length==0){
                            assist.errMsg="读取量纲错误";
                        }
                        if(recByt.length>5){

                            // The unit is looked up from reply byte 5, taken as 0 to 255.
                            assist.structList.get(m).unit=new HexDevice.UnitSource().getType(recByt[5]&0xff);
                            //[2,18,0,FE]  [2,18,0,F]  [2,18,0,FF]
                            int scale=recByt[3]&0xff;
                            int number=scale>>7;
                            if(number==1){
                                number=scale^0xFF;
                                number=number+1;
                                number=-number;
                            }
                            else{
                                number=scale&0xff;
                            }

                            // The raw hex of each entry's scale reply is kept beside the decoded
                            // values.
                            assist.structList.get(m).rec=HexStringUtil.bytesToHexString(recByt);
                            assist.structList.get(m).scale=number;
                        }

                    }
                }

            }

        } catch (Exception ex) {
            // An exception in the capture read or in any scale read ends the loop; entries
            // processed before it keep their unit and scale.
            if(debugMode){
                Log.e("ReadCapture","数据接收错误=" + ex.getMessage());
            }
            if(listener!=null){
                listener.onFailure(ex.getMessage());
            }
        }
        return assist;
    }

    /*
   *
   * 读取负荷记录曲线
   * 返回捕获对象的内容
   * */
    public synchronized TranXADRAssist ReadProfiles(HXFramePara paraModel, AbsCommActionII commDevice,TranXADRAssist assist) {

        // Uses the OBIS and WriteData already in paraModel. aResult is never set here; success
        // shows only through what TranBillingCodeNew fills in.
        try {

            paraModel.OBISattri = dlmsService.fnChangeOBIS(paraModel.OBISattri);
            paraModel.sysTitleC = HexStringUtil.hexToByte(paraModel.StrsysTitleC);
            //通信方式，0：光电，1：RS232.
            if (paraModel.CommDeviceType == 1||(paraModel.commProtocol==0&&paraModel.CommDeviceType==6)) {
                //如果是串口方式
                paraModel.DestAddr = HexStringUtil.GetCommuniteMeterAddr(paraModel.strMeterNo,paraModel.meterType);
            } else if (paraModel.CommDeviceType == 3) {
                //红外模块方式
                paraModel.DestAddr =HexStringUtil.GetCommuniteMeterAddr(paraModel.strMeterNo,paraModel.meterType);
            } else if(paraModel.CommDeviceType ==5){
                //M-BUS
                paraModel.DestAddr=HexStringUtil.GetMbusMeterAddr(paraModel.strMeterNo);
            }

            if(debugMode){
                Log.v("ReadProfiles","准备开始捕获对象="+paraModel.OBISattri);
            }
            // Always sent through the HDLC object, even when commProtocol is 5.
            byte[] recByt= DLMSProtocol.read(paraModel,commDevice);

            if(debugMode){
                Log.v("ReadProfiles","负荷读取捕获对象结束="+HexStringUtil.bytesToHexString(recByt));
            }
            if(recByt == null||recByt.length==0){
                // An empty reply returns assist exactly as it came in.
                return assist;
            }

            assist= dlmsService.TranBillingCodeNew(recByt,assist);

        } catch (Exception ex) {
            if(debugMode){
                Log.e("ReadProfiles","数据接收错误=" + ex.getMessage());
            }
            if(listener!=null){
                listener.onFailure(ex.getMessage());
            }
        }
        return assist;
    }

    /*
     *
     * 读取负荷曲线：先写入，再读取
     * */
    public synchronized TranXADRAssist readCaptureBurden(HXFramePara paraModel, AbsCommActionII commDevice,TranXADRAssist assist) {

        // Write then read on the same paraModel, both through the HDLC object; OBISattri and
        // WriteData must be prepared by the caller, since this method only converts the OBIS and
        // sets the address.
        try {

            paraModel.OBISattri = dlmsService.fnChangeOBIS(paraModel.OBISattri);
            paraModel.sysTitleC = HexStringUtil.hexToByte(paraModel.StrsysTitleC);
            //通信方式，0：光电，1：RS232.
            if (paraModel.CommDeviceType == 1||(paraModel.commProtocol==0&&paraModel.CommDeviceType==6)) {
                //如果是串口方式
                paraModel.DestAddr = HexStringUtil.GetCommuniteMeterAddr(paraModel.strMeterNo,paraModel.meterType);
            } else if (paraModel.CommDeviceType == 3) {
                //红外模块方式
                paraModel.DestAddr =HexStringUtil.GetCommuniteMeterAddr(paraModel.strMeterNo,paraModel.meterType);
            } else if(paraModel.CommDeviceType ==5){
                //M-BUS
                paraModel.DestAddr=HexStringUtil.GetMbusMeterAddr(paraModel.strMeterNo);
            }

            if(debugMode){
                Log.v("ReadCapture","准备开始捕获对象="+paraModel.OBISattri);
            }

            // The read runs only after a successful write; a failed write returns assist unchanged
            // and sets no error.
            boolean isSuccess=DLMSProtocol.write(paraModel,commDevice);
            if(!isSuccess){
                return assist;
            }
            // Reuses paraModel exactly as the write left it, including its WriteData.
            byte[] recByt = DLMSProtocol.read(paraModel, commDevice);
            if(debugMode){
                Log.v("ReadCapture","读取捕获对象结束="+HexStringUtil.bytesToHexString(recByt));
            }
            if(recByt == null||recByt.length==0){
                return assist;
            }

            //解析数据
            assist= dlmsService.TranBillingCodeNew(recByt,assist);

        } catch (Exception ex) {
            if(debugMode){
                Log.e("ReadCapture","数据接收错误=" + ex.getMessage());
            }
            if(listener!=null){
                listener.onFailure(ex.getMessage());
            }
        }
        return assist;
    }

    /*
    *
    * 写入数据
    * */
    @Override
    public TranXADRAssist write(HXFramePara paraModel, AbsCommActionII commDevice, TranXADRAssist assist){

        // Encodes a single assist with GetXADRCode(assist) and sends it through the protocol
        // object chosen by commProtocol.
        try{

            paraModel.OBISattri = dlmsService.fnChangeOBIS(assist.obis);
            paraModel.sysTitleC = HexStringUtil.hexToByte(paraModel.StrsysTitleC);
            //通信方式，0：光电，1：RS232.
            if (paraModel.CommDeviceType == 1||(paraModel.commProtocol==0&&paraModel.CommDeviceType==6)) {
                //如果是串口方式
                paraModel.DestAddr = HexStringUtil.GetCommuniteMeterAddr(paraModel.strMeterNo,paraModel.meterType);
            } else if (paraModel.CommDeviceType == 3) {
                //红外模块方式
                paraModel.DestAddr =HexStringUtil.GetCommuniteMeterAddr(paraModel.strMeterNo,paraModel.meterType);
            } else if(paraModel.CommDeviceType ==5){
                //M-BUS
                paraModel.DestAddr=HexStringUtil.GetMbusMeterAddr(paraModel.strMeterNo);
            }

            paraModel.WriteData =dlmsService.GetXADRCode(assist);
            if(paraModel.commProtocol==5){
                paraModel.DestAddr=getMeterNo(paraModel.strMeterNo);
                assist.aResult = gateWayDLMS.write(paraModel, commDevice);
            } else{
                assist.aResult = DLMSProtocol.write(paraModel, commDevice);
            }

            // Both values are copied from paraModel after the write returns: value from
            // actionResult and recBytes from RecData.
            assist.value=paraModel.actionResult;
            assist.recBytes=paraModel.RecData;
        }
        catch (Exception ex){
            System.out.print(ex.getMessage());
            if(listener!=null){
                listener.onFailure(ex.getMessage());
            }
            assist.errMsg=ex.getMessage();
        }
        if(debugMode){
            Log.v("数据解析Write", "数据接收="+assist.aResult+"||type="+assist.dataType+"||writeData="+assist.writeData);
        }
        return assist;
    }

    //Action
    @Override
    public synchronized TranXADRAssist action(HXFramePara paraModel,AbsCommActionII commDevice,TranXADRAssist assist){

        try {
            // The reply from actionAndRead is stored raw in recBytes and not parsed.
            paraModel.OBISattri = dlmsService.fnChangeOBIS(assist.obis);
            paraModel.sysTitleC = HexStringUtil.hexToByte(paraModel.StrsysTitleC);

            //通信方式，0：光电，1：RS232.
            if (paraModel.CommDeviceType == 1||(paraModel.commProtocol==0&&paraModel.CommDeviceType==6)) {
                //如果是串口方式
                paraModel.DestAddr = HexStringUtil.GetCommuniteMeterAddr(paraModel.strMeterNo,paraModel.meterType);
            } else if (paraModel.CommDeviceType == 3) {
                //红外模块方式
                paraModel.DestAddr =HexStringUtil.GetCommuniteMeterAddr(paraModel.strMeterNo,paraModel.meterType);
            } else if(paraModel.CommDeviceType ==5){
                //M-BUS
                paraModel.DestAddr=HexStringUtil.GetMbusMeterAddr(paraModel.strMeterNo);
            }

            //执行操作并读取回应
            if(paraModel.commProtocol==5){
                paraModel.DestAddr=getMeterNo(paraModel.strMeterNo);
                // As in read and write, the gateway gets the address from getMeterNo instead of
                // the device-type address.
                assist.recBytes = gateWayDLMS.actionAndRead(paraModel, commDevice);
            }else{
                assist.recBytes = DLMSProtocol.actionAndRead(paraModel, commDevice);
            }

            // aResult becomes true only for a non-empty reply; a null reply makes this length
            // check throw, and the catch sets errMsg.
            if (assist.recBytes.length>0) {
                assist.aResult=true;
            }

        } catch (Exception ex) {

            if(listener!=null){
                listener.onFailure(ex.getMessage());
            }
            assist.errMsg=ex.getMessage();
        }
        return assist;
    }

    //Action and read
    public synchronized TranXADRAssist actionAndRead(HXFramePara paraModel,AbsCommActionII commDevice,TranXADRAssist assist){

        try {
            // Sets the address only for device type 1, protocol 0 with type 6, and type 3; other
            // types keep the previous DestAddr. The request always goes through the HDLC object.
            paraModel.OBISattri = dlmsService.fnChangeOBIS(assist.obis);
            paraModel.sysTitleC = HexStringUtil.hexToByte(paraModel.StrsysTitleC);

            //通信方式，0：光电，1：RS232.
            if (paraModel.CommDeviceType == 1||(paraModel.commProtocol==0&&paraModel.CommDeviceType==6)) {
                //如果是串口方式
                paraModel.DestAddr = HexStringUtil.GetCommuniteMeterAddr(paraModel.strMeterNo,paraModel.meterType);
            } else if (paraModel.CommDeviceType == 3) {
                //红外模块方式
                paraModel.DestAddr =HexStringUtil.GetCommuniteMeterAddr(paraModel.strMeterNo,paraModel.meterType);
            }

            if(debugMode){
                Log.v("actionAndRead","开始读取="+paraModel.OBISattri);
            }
                //执行操作并读取回应
                byte[] recByt = DLMSProtocol.actionAndRead(paraModel, commDevice);

                // On an empty reply errMsg takes ErrTxt as is, which may be null, and aResult is
                // set false.
                if(recByt==null||recByt.length==0){
                    assist.errMsg=paraModel.ErrTxt;
                    if(debugMode)
                        Log.e("actionAndRead","未收到任何回应数据");
                    assist.aResult=false;
                    return assist;
                }

                // Parsed with tranXADRCode2; aResult is set on the returned assist.
                assist=dlmsService.tranXADRCode2(recByt,assist);
            assist.aResult=true;


        } catch (Exception ex) {
            if(debugMode){
                Log.e("actionAndRead","异常错误="+ex.getMessage());
            }
            if(listener!=null){
                listener.onFailure(ex.getMessage());
            }
            // Unlike action, failures here also force aResult to false.
            assist.errMsg=ex.getMessage();
            assist.aResult=false;
        }
        return assist;
    }

    /**
     * Passes straight to the HDLC object with no OBIS, system-title or address preparation, so
     * paraModel must already be filled by the caller.
     */
    public TranXADRAssist sendByte(HXFramePara paraModel, AbsCommActionII commDevice, TranXADRAssist assist) {

        return DLMSProtocol.sendByte(paraModel,commDevice,assist);
    }

    /**
     * Delegates the upgrade to the HDLC object with no preparation of paraModel and no exception
     * handling.
     */
    @Override
    public TranXADRAssist sendUpgrade(HXFramePara paraModel, AbsCommActionII commDevice, TranXADRAssist assist) {

        return DLMSProtocol.sendUpgrade(paraModel,commDevice,assist);
    }

    //断开连接
    @Override
    public boolean discFrame(HXFramePara para,AbsCommActionII commDevice){

        // Chooses the protocol object by commProtocol, the same rule used by read and write.
        if (para.commProtocol==5){
            return gateWayDLMS.discFrame(commDevice);
        }
        else {
            return DLMSProtocol.discFrame(commDevice);
        }
    }

    //根据表号计算MeterNo,转成16进制字节
    private byte[] getMeterNo(String meterNo){

        // Passes the meter number through HexStringUtil.parseAscii and converts the resulting hex
        // string to bytes for the gateway's DestAddr.
        meterNo = HexStringUtil.parseAscii(meterNo);
        return HexStringUtil.hexToByte(meterNo);
    }

}
