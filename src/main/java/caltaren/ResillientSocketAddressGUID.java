/*
 * Mutable pair of a node GUID and an application id.
 */
package caltaren;

public class ResillientSocketAddressGUID {
	public String guid;
	public String appId;

	public ResillientSocketAddressGUID(String guid, String appId)
	{
		this.guid=guid;
		this.appId=appId;
	}
}
