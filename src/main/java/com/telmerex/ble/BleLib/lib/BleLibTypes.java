/*
 * Public enums shared with library users: the master or slave mode, the states reported through
 * BleLibCallback, and the advertising power level. Each enum stores a number, and its toString
 * switches on that number.
 */
package com.telmerex.ble.BleLib.lib;

public final class BleLibTypes {

	/**
	 * In BleLibManager this selects the third UUID group: 1100 for master and 1000 for slave.
	 */
	public enum BleLibMode {
		
	    BleLibModeSlave(0),
	    BleLibModeMaster(1);
	    
	    private int value;

	    private BleLibMode(int value) {
	        this.value = value;
	    }
	    
	    @Override
	    public final String toString() {
	    	String desc = "Unknown Ble Lib Mode";
			switch(value)
			{
				case 0: desc = "BLE Lib Mode Slave"; break;
				case 1: desc = "BLE Lib Mode Master"; break;
			}
	            return desc;
	    }
		
	}
	/**
	 * States of BLE lib
	 */
	public enum BleLibState
	{
		/**
		 * BleLibManager starts in this state and leaves it only through its BLE status handling.
		 */
		BleLibStateUnknown(0),
		
		/// Lib init done
		BleLibStateInitDone(1),
		
		/**
		 * BLE disabled
		 */
		BleLibStateDisabled(2),
		
		/// BLE enabled
		BleLibStateEnabled(3), 
		
		/// BLE is connected
		BleLibStateConnected(4), 
		
		/// BLE is disconnected
		BleLibStateDisconnected(5),
		
		/**
		 *  BLE not supported
		 * The device does not support BLE
		 */
		BleLibStateErrorNotSupported(6), 
		
		///  BLE not activated
		BleLibStateErrorNotActivated(7),

		///  unspecified error
		BleLibStateErrorGeneral(8);
		
		private int value;
		 
		private BleLibState(int value) {
			this.value = value;
		}
		@Override
		public final String toString() {
			String desc = "Unknown State";
			switch(value)
			{
				case 0: desc = "BLE Lib State Unknown"; break;
				case 1: desc = "BLE Lib State Init Done"; break;
				case 2: desc = "BLE Lib State Disabled"; break;
				case 3: desc = "BLE Lib State Enabled"; break;
				case 4: desc = "BLE Lib State Connected"; break;
				case 5: desc = "BLE Lib State Disconnected"; break;
				case 6: desc = "BLE Lib State Error BLE not supported"; break;
				case 7: desc = "BLE Lib State Error BLE not activated"; break;
				case 8: desc = "BLE Lib State Error General"; break;
			}
				return desc;
		}
	}
	
	
	/**
	 * Declared from highest to lowest, so ordinal() runs opposite to getLevel(): High has ordinal
	 * 0 and level 3, and UltraLow has ordinal 3 and level 0.
	 */
	public static enum PowerLevel {
		
		BleLibPowerLevelHigh(3),
		BleLibPowerLevelMedium(2),
		BleLibPowerLevelLow(1),
		BleLibPowerLevelUltraLow(0);

		private int level;

		private PowerLevel(int level) {
			this.level = level;
		}
		/**
		 * BleLibManager passes the enum itself to setPowerLevel, and this is the only accessor for
		 * the number.
		 */
		public final int getLevel() {
			return level;
		}
		
		@Override
		public final String toString() {
			String desc = "Unknown Power Level";
			switch(level)
			{
				case 0: desc = "BLE lib Power Level Ultra Low"; break;
				case 1: desc = "BLE lib Power Level Low"; break;
				case 2: desc = "BLE Lib Power Level Medium"; break;
				case 3: desc = "BLE Lib Power Level High"; break;
			}
			return desc;
		}
			
	}
	
}
