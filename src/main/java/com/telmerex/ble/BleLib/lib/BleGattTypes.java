/*
 * Groups the GATT-level enums used inside the package: attribute access, connectivity state, ATT
 * error codes and service state. BleLibManager turns BleState values into the public BleLibState
 * values. In each enum the constants are declared in ascending order of their numeric value, so
 * that value equals ordinal(). Each toString switches on the stored value rather than the ordinal,
 * so the text stays tied to the number.
 */
package com.telmerex.ble.BleLib.lib;

final class BleGattTypes {
	/**
	 * Possible access level for a GATT  attribute
	 */
	public enum Access {
		/**
		 * Passed to BleCharacteristic: BleLibManager builds one write-only and one read-only
		 * characteristic per project; NotSet and ReadWrite are not used there.
		 */
		BleAccessNotSet(0),
		BleAccessReadOnly(1),
		BleAccessWriteOnly(2),
		BleAccessReadWrite(3);
	
		private int value;

		Access(int value) {
			this.value = value;
		}
		
		@Override
		public final String toString() {
			String desc = "Unknown State";
			switch(value)
			{
				case 0: desc = "BLE Access Not Set"; break;
				case 1: desc = "BLE Access Read Only"; break;
				case 2: desc = "BLE Access Write Only"; break;
				case 3: desc = "BLE Access Read/Write"; break;
			}
			return desc;
		}	
	}

	/**** ble STATES ****/
	public enum BleState {
		/**
		 * In BleLibManager, Reset, Init, BleAdapterReady, Idle, Connecting and Disconnecting
		 * change nothing, while the others map to a BleLibState.
		 */
		BleStateReset(0),
		BleStateInit(1),
		BleStateBleAdapterReady(2),
		BleStateInitDone(3),
		BleStateDisabled(4),
		BleStateIdle(5),
		BleStateAdvertising(6),
		BleStateScanning(7),
		BleStateConnecting(8),
		BleStateConnected(9),
		BleStateDisconnecting(10),
		BleStateDisconnected(11),
	
		/* error states */
		BleStateErrorNotActivated(12),
		/**
		 * The error states start at 12; BleLibManager reports GattServerNotFound as the general
		 * error, because BleLibState has no matching value.
		 */
		BleStateErrorNotSupported(13),
		BleStateErrorGattServerNotFound(14),
		BleStateErrorGeneral(15);
		
		private int value;
		
		private BleState(int value) {
			this.value = value;
		}
		
		@Override
		public final String toString() {
			String desc = "Unknown State";
			switch(value)
			{
				case 0: desc = "Ble State Reset"; break;
				case 1: desc = "Ble State Init"; break;
				case 2: desc = "Ble State Ble Adapter Ready"; break;
				case 3: desc = "Ble State Init Done"; break;
				case 4: desc = "Ble State Disabled"; break;
				case 5: desc = "Ble State Idle"; break;
				case 6: desc = "Ble State Advertising"; break;
				case 7: desc = "Ble State Scanning"; break;
				case 8: desc = "Ble State Connecting"; break;
				case 9: desc = "Ble State Connected"; break;
				case 10: desc = "Ble State Disconnecting"; break;
				case 11: desc = "Ble State Disconnected"; break;
				case 12: desc = "Ble State Error Not Activated"; break;
				case 13: desc = "Ble State Error Not Supported"; break;
				case 14: desc = "Ble State Error Gatt Server Not Found"; break;
				case 15: desc = "Ble State Error General"; break;
			}
			return desc;
		}
	}
	
	/**
	 * Only the numeric code can be read out, through getCode; there is no toString override, so
	 * the constant name prints instead.
	 */
	public enum AttError
	{
		AttErrorSuccess(0x00),
		AttErrorInvalidHandle(0x01),
		AttErrorReadNotPermitted(0x02),
		AttErrorWriteNotPermitted(0x03),
		AttErrorInvalidPdu(0x04),
		AttErrorInsufficientAuthentication(0x05),
		AttErrorRequestNotSupported(0x06),
		AttErrorInvalidOffset(0x07),
		AttErrorInsufficientAuthorization(0x08),
		AttErrorPrepareQueueFull(0x09),
		AttErrorAttributeNotFound(0x0A),
		AttErrorAttributeNotLong(0x0B),
		AttErrorInsufficientEncryptionKeySize(0x0C),
		AttErrorInvalidAttributeValueLength(0x0D),
		AttErrorUnlikelyError(0x0E),
		AttErrorInsufficientEncryption(0x0F),
		AttErrorUnsupportedGroupType(0x10),
		AttErrorInsufficientResources(0x11);
		
		private int code;
		
		private AttError(int code) {
			this.code = code;
		}
		
		/**
		 * Returns the one-byte code from the declaration, for example 0x0A for
		 * AttErrorAttributeNotFound.
		 */
		public final int getCode() {
			return code;
		}
		
	}

	/**
	 * Unlike the other enums, nothing in BleLibManager reads this one; its values run from 0 for
	 * Init to 5 for Disabled.
	 */
	public enum ServiceState
	{
		ServiceStateInit(0),
		ServiceStateAdded(1),
		ServiceStateEnabled(2),
		ServiceStateEnabled_BLE_not_ready(3),
		ServiceStateEnabled_BLE_Reset(4),
		ServiceStateDisabled(5);
		
		private int value;
		
		private ServiceState(int value) {
			this.value = value;
		}
		
		@Override
		public final String toString() {
			String desc = "Unknown State";
			switch(value)
			{
				case 0: desc = "BLE Service State Init"; break;
				case 1: desc = "BLE Service State Added"; break;
				case 2: desc = "BLE Service State Enabled"; break;
				case 3: desc = "BLE Service State Enabled, BLE not ready"; break;
				case 4: desc = "BLE Service State Enabled, BLE reset"; break;
				case 5: desc = "BLE Service State Disabled"; break;
			}
			return desc;
		}
	}
	
}
