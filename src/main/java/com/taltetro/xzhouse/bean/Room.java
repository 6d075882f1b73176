/*
 * Plain mutable holder of fourteen string fields describing a room and its lock: identifiers,
 * status, lock number and state, supplier, timestamps, owner, flow, address and tenement type. The
 * only constructor takes no arguments, so every field starts as null and is filled one setter at a
 * time, with no validation or conversion. Callers must expect null from any getter. Unlike
 * Empower, it is not Parcelable, so it cannot be put into a Bundle directly.
 */
package com.taltetro.xzhouse.bean;

public class Room 
{
	private String id = null;;
	private String stat = null;;
	private String intelligentLockNo = null;;
	private String houseId = null;;
	private String roomType = null;;
	private String lockSTATE = null;;
	private String supplier = null;;
	/**
	 * addtime and updatetime stay raw strings, so any parsing, comparison or ordering of these
	 * times is left to the callers.
	 */
	private String addtime = null;;
	private String updatetime = null;;
	private String intelligentLockService = null;;
	private String ownerUserId = null;;
	private String flow = null;;
	private String addr = null;;
	private String tenementType = null;;
	
	public Room()
	{
		super();
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getStat() {
		return stat;
	}
	public void setStat(String stat) {
		this.stat = stat;
	}
	public String getIntelligentLockNo() {
		return intelligentLockNo;
	}
	public void setIntelligentLockNo(String intelligentLockNo) {
		this.intelligentLockNo = intelligentLockNo;
	}
	public String getHouseId() {
		return houseId;
	}
	public void setHouseId(String houseId) {
		this.houseId = houseId;
	}
	public String getRoomType() {
		return roomType;
	}
	public void setRoomType(String roomType) {
		this.roomType = roomType;
	}
	public String getLockSTATE() {
		return lockSTATE;
	}
	public void setLockSTATE(String lockSTATE) {
		this.lockSTATE = lockSTATE;
	}
	public String getSupplier() {
		return supplier;
	}
	public void setSupplier(String supplier) {
		this.supplier = supplier;
	}
	public String getAddtime() {
		return addtime;
	}
	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}
	public String getUpdatetime() {
		return updatetime;
	}
	public void setUpdatetime(String updatetime) {
		this.updatetime = updatetime;
	}
	public String getIntelligentLockService() {
		return intelligentLockService;
	}
	public void setIntelligentLockService(String intelligentLockService) {
		this.intelligentLockService = intelligentLockService;
	}
	public String getOwnerUserId() {
		return ownerUserId;
	}
	public void setOwnerUserId(String ownerUserId) {
		this.ownerUserId = ownerUserId;
	}
	public String getFlow() {
		return flow;
	}
	public void setFlow(String flow) {
		this.flow = flow;
	}
	public String getAddr() {
		return addr;
	}
	public void setAddr(String addr) {
		this.addr = addr;
	}
	public String getTenementType() {
		return tenementType;
	}
	public void setTenementType(String tenementType) {
		this.tenementType = tenementType;
	}
}
