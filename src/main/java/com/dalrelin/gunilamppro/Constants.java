/*
 * Holds the app's fixed values and its shared global state as static fields of one class. The
 * fixed values are screen codes, string keys, defaults and byte commands. The longer command
 * arrays share one frame: an opcode byte, a count byte, the payload bytes, then the closing pair
 * 0x0D 0x0A. For example, the 0x85 arrays have count 0x03 followed by three payload bytes. The
 * non-final lists and flags are process-wide state: every class that uses them reads and changes
 * the same objects. Nothing here saves them, so they start empty or at their initial values each
 * time the class is loaded.
 */
package com.dalrelin.gunilamppro;

import com.dalrelin.gunilamppro.model.AlarmGroup;
import com.dalrelin.gunilamppro.model.BlueToothDevice;
import com.dalrelin.gunilamppro.model.ClapModel;
import com.dalrelin.gunilamppro.model.MultipleGroup;
import com.dalrelin.gunilamppro.model.VariousGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Constants {	
    /**
     * Five distinct values from 0 to 4; the only rule the code keeps is that no two of them are
     * equal.
     */
    public static final int DEVICE_MANAGEMENT_ACTIVITY = 0;
    public static final int Multiple_SETTING_ACTIVITY = 1;
    public static final int ALARM_SETTING_ACTIVITY = 2;
    public static final int VARIOUS_SETTING_ACTIVITY = 3;
    public static final int SENSO_SETTING_ACTIVITY = 4;   
    
    /**
     * Paired keys for a device's name and address; code that stores under one key and reads under
     * the other must use these exact strings.
     */
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    
    /**
     * The two multiple keys end in _mk2 but the index key does not, so the three keys share no
     * suffix; use the constants rather than rebuilding the strings.
     */
    public static final String MULTIPLE_LIST          = "multipleList_mk2";	
    public static final String MULTIPLE_SELECT        = "multipleSelect_mk2";	
    public static final String MULTIPLE_INDEX         = "multipleIndex";	
    
    public static final String ALARM_LIST             = "alarmList";	
    public static final String ALARM_SELECT           = "alarmSelect";	
    public static final String ALARM_INDEX            = "alarmIndex";	
       
    public static final String ISINSTALLED_INDEX      = "isinstallIndex";	
       
    public static final String VARIOUS_LIST           = "variousList";	
    public static final String VARIOUS_SELECT         = "variousSelect";
    public static final String VARIOUS_INDEX          = "variousIndex";	
    
    public static final String LIST_CACHE             = "listCache";
    
    public static final String ALL_DEVICE_LIST        = "allDeviceList";

    public static final String CLAP_DETECT_SET_LIST   = "clapDetectSetList";
    
       
    /**
     * The first key names the stored settings set and the rest are separate keys inside it, so
     * each SC value is read and written on its own.
     */
    public static final String SharedPreferences_KEY_GuniLamp = "GuniLamp";
    public static final String SharedPreferences_KEY_PASSWORD = "password";
    public static final String SharedPreferences_KEY_SC_R = "sc_r";
    public static final String SharedPreferences_KEY_SC_G = "sc_g";
    public static final String SharedPreferences_KEY_SC_B = "sc_b";
    public static final String SharedPreferences_KEY_SC_Brightness = "sc_Brightness";
    public static final String SharedPreferences_KEY_SC_Vividness = "sc_Vividness";
    public static final String SharedPreferences_KEY_SC_COLOR = "sc_color";
    public static final String SharedPreferences_KEY_SC_Warm = "sc_warm";
    public static final String SharedPreferences_KEY_SC_Cold = "sc_cold";
    public static final String SharedPreferences_KEY_SC_Light = "sc_light";             
    
    /**
     * Unlike the final fields around it, this flag is mutable: it starts false each time the class
     * loads, and any code can change it for every other reader.
     */
    public static boolean VariousFlickMode       = false;    
    
    //设置的初始密码
    public static final String DEFALT_PASSWORD = "0000";
    
    /**
     * Row maps store their values as Object under these keys, so a reader must cast to whatever
     * type the writer put in.
     */
    public static final String MAP_KEY_TITLE = "title";
    public static final String MAP_KEY_DEVICE = "device";
    public static final String MAP_KEY_DEVICE_CHECK_BOX = "deviceCheckBox";  
    
    /**
     * Light, warm and cold default to 0, as do R, G and B below, while brightness and vividness
     * default to 200 and speed defaults to 5.
     */
    public static final int DEFALT_Light = 0;
    public static final int DEFALT_Warm  = 0;
    public static final int DEFALT_Cold  = 0;     
    
    public static final int DEFALT_Brightness_Progress = 200;
    public static final int DEFALT_Vividness_Progress  = 200;
    public static final int DEFALT_Speed_Progress  	   = 5;
    public static final int DEFALT_R          		   = 0;
    public static final int DEFALT_G          		   = 0;
    public static final int DEFALT_B 		           = 0;
    /**
     * 0xff is 255, which is above Java's signed byte maximum of 127, so the cast is needed; the
     * stored value is -1, with the bit pattern 0xff.
     */
    public static final byte DEFALT_W                  = (byte)0xff;
    public static final int DEFALT_CTSTATE             = 0;
    public static final int DEFALT_Mode                = 0;
    public static final int DEFALT_Color               = 0;
   
    /**
     * Each of the five elements is cast from 255, so each holds -1 in Java with the bit pattern
     * 0xff; the array itself stays writable, so changing an element changes this default for every
     * user.
     */
    public static final byte[] DEFALT_WARMCOLD = {(byte)255,(byte)255,(byte)255,(byte)255,(byte)255};
    

    public static final boolean DEFALT_Control         = true;
    	
    //设备发送指令超时秒
    public static final int DEVICE_SEND_TIMEOUT = 10;   
    
    //command  
    public static final String COMMAND_Prefix = "+";
    
    /**
     * These are single bytes with no count byte and no closing pair, unlike the framed arrays
     * below.
     */
    public static final byte[] COMMAND_DISCONNECT_DEVICE = {0x41};
    public static final byte[] COMMAND_Change_Device_Name_42 = {0x42};
    public static final byte[] COMMAND_Change_Password_43 = {0x43};
    public static final byte[] COMMAND_Connect_Device_44 = {0x44};
        
    /**
     * Opcode 0x80, count 0x04, four payload bytes, then the closing pair; ON and OFF differ only
     * in the last payload byte, 0x08 versus 0x10.
     */
    public static final byte[] COMMAND_Controller_80_VARIOUS_ON ={(byte) 0x80,0x04,0x00,0x00,0x00,0x08,0x0D,0x0A};
    public static final byte[] COMMAND_Controller_80_VARIOUS_OFF ={(byte) 0x80,0x04,0x00,0x00,0x00,0x10,0x0D,0x0A};
       
    /**
     * Header-only arrays: an opcode and a count, then the closing pair directly, so the payload
     * bytes the count declares (for example 0x0A for the 0x82 array) are not present in the array.
     */
    public static final byte[] COMMAND_Local_time_81 = {(byte) 0x81,0x02,0x0D,0x0A};
    public static final byte[] COMMAND_Operation_time_82 = {(byte) 0x82,0x0A,0x0D,0x0A};
    public static final byte[] COMMAND_RGB_83 = {(byte) 0x83,0x03,0x0D,0x0A};
    public static final byte[] COMMAND_White_84 = {(byte) 0x84,0x01,0x0D,0x0A};
    public static final byte[] COMMAND_White_86 = {(byte) 0x86,0x04,0x0D,0x0A};
    
    //遥控器控制指令
    public static final byte[] COMMAND_Remote_Controller_85_Vividness_UP = {(byte) 0x85,0x03,0x04,0x00,0x00,0x0D,0x0A};
    public static final byte[] COMMAND_Remote_Controller_85_Vividness_DOWN = {(byte) 0x85,0x03,0x08,0x00,0x00,0x0D,0x0A};
    
    /**
     * Each 85 command sets exactly one bit across its three payload bytes; here the bit is in the
     * first payload byte, 0x10 for UP and 0x20 for DOWN.
     */
    public static final byte[] COMMAND_Remote_Controller_85_Brightness_UP = {(byte) 0x85,0x03,0x10,0x00,0x00,0x0D,0x0A};
    public static final byte[] COMMAND_Remote_Controller_85_Brightness_DOWN = {(byte) 0x85,0x03,0x20,0x00,0x00,0x0D,0x0A};
    
    public static final byte[] COMMAND_Remote_Controller_85_POWER_ON = {(byte) 0x85,0x03,0x01,0x00,0x00,0x0D,0x0A};
    public static final byte[] COMMAND_Remote_Controller_85_POWER_OFF = {(byte) 0x85,0x03,0x02,0x00,0x00,0x0D,0x0A};
    
    public static final byte[] COMMAND_Remote_Controller_85_Lamp_ON = {(byte) 0x85,0x03,0x40,0x00,0x00,0x0D,0x0A};
    /**
     * 0x80 is 128, above the signed byte maximum, so it needs the (byte) cast and is stored as
     * -128.
     */
    public static final byte[] COMMAND_Remote_Controller_85_Lamp_OFF = {(byte) 0x85,0x03,(byte)0x80,0x00,0x00,0x0D,0x0A};
    
    /**
     * From here the set bit moves to the second payload byte, doubling from 0x01 up to 0x80 across
     * eight commands; B carries on into the third byte as 0x01.
     */
    public static final byte[] COMMAND_Remote_Controller_85_SLEEP = {(byte) 0x85,0x03,0x00,0x01,0x00,0x0D,0x0A};
    public static final byte[] COMMAND_Remote_Controller_85_READ = {(byte) 0x85,0x03,0x00,0x02,0x00,0x0D,0x0A};
    public static final byte[] COMMAND_Remote_Controller_85_SNORE = {(byte) 0x85,0x03,0x00,0x04,0x00,0x0D,0x0A};
    public static final byte[] COMMAND_Remote_Controller_85_LOVE = {(byte) 0x85,0x03,0x00,0x08,0x00,0x0D,0x0A};
    public static final byte[] COMMAND_Remote_Controller_85_DANCE = {(byte) 0x85,0x03,0x00,0x10,0x00,0x0D,0x0A};
    public static final byte[] COMMAND_Remote_Controller_85_FLICK = {(byte) 0x85,0x03,0x00,0x20,0x00,0x0D,0x0A};
    public static final byte[] COMMAND_Remote_Controller_85_R = {(byte) 0x85,0x03,0x00,0x40,0x00,0x0D,0x0A};
    public static final byte[] COMMAND_Remote_Controller_85_G = {(byte) 0x85,0x03,0x00,(byte) 0x80,0x00,0x0D,0x0A};
    public static final byte[] COMMAND_Remote_Controller_85_B = {(byte) 0x85,0x03,0x00,0x00,0x01,0x0D,0x0A};
    /**
     * All three payload bytes are zero, so no bit is set.
     */
    public static final byte[] COMMAND_Remote_Controller_85_ALL_DISABLE = {(byte) 0x85,0x03,0x00,0x00,0x00,0x0D,0x0A};
    
    
    /**
     * 0x86 frames carry four payload bytes and 0x8B frames carry five; every 0x8B array in this
     * class ends its payload with 0x01 or 0x02 after four value bytes.
     */
    public static final byte[] COMMAND_Set_RGBW_86_COLD = {(byte)0x86,0x04,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,0x0D,0x0A};
    public static final byte[] COMMAND_Set_RGBW_8B_COLD = {(byte)0x8B,0x05,0x00,0x00,0x00,(byte)0xff,0x02,0x0D,0x0A};
    
	public static final byte[] COMMAND_Set_RGBW_86_WARM = {(byte)0x86,0x04,(byte)0xff,(byte)0xff,0x00,(byte)0xff,0x0D,0x0A};
    public static final byte[] COMMAND_Set_RGBW_8B_WARM = {(byte)0x8B,0x05,(byte)0xff,0x00,0x00,0x00,0x01,0x0D,0x0A};
    
    public static final byte[] COMMAND_Set_RGBW_86_LIGHT = {(byte)0x86,0x04,0x00,0x00,0x00,(byte)0xff,0x0D,0x0A};
      
    /**
     * 0x89 frames carry one payload byte after count 0x01; the values 0x01, 0x02 and 0x05 are what
     * tell the write, read and GEN2 write arrays apart.
     */
    public static final byte[] COMMAND_Save_Data_89_Write = {(byte)0x89,0x01,0x01,0x0D,0x0A};

    public static final byte[] COMMAND_Save_Data_8B_Write = {(byte)0x8B,0x05,0x02,0x0D,0x0A};
    public static final byte[] COMMAND_Save_Data_89_Read = {(byte)0x89,0x01,0x02,0x0D,0x0A};
    public static final byte[] COMMAND_Save_GEN2_Data_89_Write = {(byte)0x89,0x01,0x05,0x0D,0x0A};
    
    /**
     * Same 0x80 frame as the VARIOUS pair, with the last payload byte 0x20 for ON and 0x40 for
     * OFF.
     */
    public static final byte[] COMMAND_Warm_White_ON = {(byte)0x80,0x04,0x00,0x00,0x00,0x20,0x0D,0x0A};
    public static final byte[] COMMAND_Warm_White_OFF = {(byte)0x80,0x04,0x00,0x00,0x00,0x40,0x0D,0x0A};
    
    //set custom data
    public static final byte[] COMMAND_Remote_Controller_8B_CT = {(byte) 0x8b,0x05,0x0D,0x0A};
    public static final byte[] COMMAND_Remote_Controller_86_CT = {(byte) 0x86,0x04,0x0D,0x0A};
    
    /**
     * Both forms carry the same four value bytes, 00 ff 8c ff; the 0x8B form adds 0x02, which
     * makes it nine bytes long against eight.
     */
    public static final byte[] COMMAND_Controller_8B_CT_Value = {(byte) 0x8B,0x05,0x00,(byte)0xff,(byte)0x8c,(byte)0xff,0x02,0x0D,0x0A};
    public static final byte[] COMMAND_Controller_86_CT_Value = {(byte) 0x86,0x04,0x00,(byte)0xff,(byte)0x8c,(byte)0xff,0x0D,0x0A};
    
    /**
     * Zero-valued counterparts of the two arrays above, with the same lengths and the same
     * trailing 0x02 in the 0x8B form.
     */
    public static final byte[] COMMAND_Controller_8B_CT_Value0 = {(byte) 0x8B,0x05,0x00,0x00,0x00,0x00,0x02,0x0D,0x0A};
    public static final byte[] COMMAND_Controller_86_CT_Value0 = {(byte) 0x86,0x04,0x00,0x00,0x00,0x00,0x0D,0x0A};  
    
    //软件版本号
    public static String VERSION = "1.1"; 
    
    //解析指令包含校验值的标识
    public static Boolean CONTAIN = false;
    //解析指令开关打开标识
    public static Boolean SETTING = false;  
    
    /**
     * CONTROL, CONTAIN and SETTING are all boxed Booleans that start false and are public and
     * non-final, so any class can change them.
     */
    public static Boolean CONTROL = false;
    
    /**
     * Two separate codings with overlapping values: 1 means LIGHT_WARM here and CT_COLD below, so
     * a stored number has no meaning unless you know which set it came from.
     */
    public static final Integer LIGHT      = 0;
    public static final Integer LIGHT_WARM = 1;
    public static final Integer LIGHT_COLD = 2;
    public static final Integer LIGHT_OFF  = 3;
    
    public static final Integer CT_WARM = 0;
    public static final Integer CT_COLD = 1;
    public static final Integer CT_OFF  = 2;
    
    //groupSelectList：用于记录设备管理界面中选中的设备
    public static List<BlueToothDevice> groupSelectList = new ArrayList<BlueToothDevice>();
    
    //multipleSelectList：用于记录同步控制界面中选中的设备
    public static List<BlueToothDevice> multipleSelectList = new ArrayList<BlueToothDevice>();  
    
    //alarmSelectList：用于记录定时控制界面中选中的设备
    public static List<BlueToothDevice> alarmSelectList = new ArrayList<BlueToothDevice>(); 
    
    //variousSelectList：用于记录选中的设备
    public static List<BlueToothDevice> variousSelectList = new ArrayList<BlueToothDevice>();
    
    //allDeviceList：用于记录已扫描到的设备
    public static List<BlueToothDevice> allDeviceList = new ArrayList<BlueToothDevice>();
    
    //sensoSelectList：用于记录声控设置界面中选中的设备
    public static List<BlueToothDevice> sensoSelectList = new ArrayList<BlueToothDevice>();    
    
    /**
     * These lists are not final, so they can be replaced as well as changed in place; code that
     * kept a reference from before a replacement still sees the old list.
     */
    public static List<ClapModel> clapSetList = new ArrayList<ClapModel>();   
    
    public static List<MultipleGroup> multipleGroupList = new ArrayList<MultipleGroup>();     
    
    public static List<AlarmGroup> alarmGroupList = new ArrayList<AlarmGroup>();  
    
    public static List<VariousGroup> variousGroupList = new ArrayList<VariousGroup>();
    

    //空创建每个行对应的键值对
    public static List<Map<String, Object>> allDeviceMapList = new ArrayList<Map<String, Object>>(); 
    public static List<Map<String, Object>> scanMapList = new ArrayList<Map<String, Object>>();
    
    public static List<Map<String, Object>> groupMapList = new ArrayList<Map<String, Object>>(); 
    
    public static List<Map<String, Object>> multipleMapeList = new ArrayList<Map<String, Object>>(); 
    
    public static List<Map<String, Object>> alarmMapList = new ArrayList<Map<String, Object>>(); 
    
    public static List<Map<String, Object>> variousMapList = new ArrayList<Map<String, Object>>();   
    
    public static List<Boolean> isInstalled = new ArrayList<Boolean>();
    
  //屏幕的大小
  	public static Integer[] screenSize = new Integer[2];
  	//屏幕的密度
  	public static Float[] screenDpi = new Float[2];
  	/**
  	 * The screen arrays have two slots that start as null, so unboxing an element before it is set
  	 * throws NullPointerException; screenSizeInch starts at 0.0.
  	 */
  	public static double screenSizeInch ;
  	
 
}
