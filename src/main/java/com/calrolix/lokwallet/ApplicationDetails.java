package com.calrolix.lokwallet;

import java.util.Vector;

/**
 * The {@code ApplicationDetails} describe an MPL application that is resident on a card and may be of any type.
 */
public interface ApplicationDetails
{
	/**
	 * Returns the AID tag. Application Identifier as a Hex string.
	 * @return The hex encoded AID string.
	 */
	public String getAid();
	
	/**
	 * Returns the Application label.
	 * @return an application label
	 */
	public String getApplicationLabel();
	
	/**
	 * Set application label.
	 * @param applicationLabel the applications label.
	 */
	public void setApplicationLabel(String applicationLabel);
	
	/**
	 * Returns the Application life cycle. Current Life Cycle State of the Application
	 * @return the application life cycle.
	 */
	public int getLifeCycle();
	
	/**
	 * Returns the Display control information. Display Control Template providing information on message 
	 * to be displayed.
	 * @return the display control information.
	 */
	public DisplayControlTemplate getDisplayControlInformation();
	
	/**
	 * Returns the Update counter. 
	 * @return the update counter.
	 */
	public int getUpdateCounter();
	
	/**
	 * Returns the Priority indicator. 
	 * @return the priority indicator.
	 */
	public int getPriorityIndicator();
	
	/**
	 * Returns the Group head. 
	 * @return the group head.
	 */
	public String getGroupHead();
	
	/**
	 * Returns the Group members. The group members expressed as an AID.
	 * @return a vector of the group members.
	 */
	public Vector getGroupMembers();
	
	/**
	 * Returns the CREL applications. The applications expressed as hex strings.
	 * @return a vector of the CREL applications.
	 */
	public Vector getCrelApplication();
	
	/**
	 * Returns the Policy restricted applications. The applications expressed as hex strings.
	 * @return a vector of the policy restricted applications.
	 */
	public Vector getPolicyRestrictedApp();
	
	/**
	 * Returns the discretionary data. Discretionary data assigned by SP
	 * @return the discretionary data.
	 */
	public byte[] getDiscretionaryData();
	
	/**
	 * Returns the application family. An 8 bit value indicating the application family.  
	 * @return the application family value or -1 if no family tag present.
	 */
	public int getApplicationFamily();
	
	/**
	 * Returns the display indicator. Whether the application is visible in device UI. 
	 * @return the display indicator value or -1 if no visible application display tag present.
	 */
	public int getDisplayIndicator();
	
	/**
	 * Returns the assigned protocols, indicating which protocols are supported by the application. 
	 * @return the assigned protocols or null if no supported protocols tag present.
	 */
	public byte[] getAssignedProtocols();
	
	/**
	 * Returns the continuous processing data. 
	 * @return the continuous processing value or null if no continuous processing tag present.
	 */
	public byte[] getContinuousProcessing();
	
	/**
	 * Returns the recognition algorithm data.
	 * @return the recognition algorithm value or null if no recognition algorithm tag present.
	 */
	public byte[] getRecognitionAlgo();
}
