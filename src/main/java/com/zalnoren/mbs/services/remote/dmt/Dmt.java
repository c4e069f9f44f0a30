package com.zalnoren.mbs.services.remote.dmt;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface holds all the operations upon the tree implemented by the original DMT service interface. Only the
 * method returning the session ID differs from the methods in this interface.
 * 
 * <p>
 * For detailed information about these operations please refer to the OSGi Service Platform Core Specification,
 * Release 5 and the OSGi Service Platform Mobile Specification, Release 5.
 * 
 */
@ProviderType
public interface Dmt {

	/**
	 * This method opens a new session, for the given principal and with the given locking mode, to the tree with the
	 * specified root.
	 * 
	 * @param principal
	 * @param root
	 * @param lockMode
	 * @return session ID
	 * @throws DmtRemoteException
	 */
	public int getSession(String principal, String root, int lockMode) throws DmtRemoteException;

	/**
	 * This method commits all the modifications done in session with id <code>sessionId</code>.
	 * 
	 * @param sessionId
	 * @throws DmtRemoteException
	 */
	public void commit(int sessionId) throws DmtRemoteException;

	/**
	 * This method rollbacks all the modifications done in session with id <code>sessionId</code>.
	 * 
	 * @param sessionId
	 * @throws DmtRemoteException
	 */
	public void rollback(int sessionId) throws DmtRemoteException;

	/**
	 * This method closes session with id <code>sessionId</code>.
	 * 
	 * @param sessionId
	 * @throws DmtRemoteException
	 */
	public void close(int sessionId) throws DmtRemoteException;

	/**
	 * This method executes node with a given <code>nodeUri</code> in session with id <code>sessionId</code>. The
	 * execute operation provides the passed <code>data</code> and <code>correlator</code> to the execution.
	 * 
	 * @param sessionId
	 * @param nodeUri
	 * @param data
	 * @param correlator
	 * @throws DmtRemoteException
	 */
	public void execute(int sessionId, String nodeUri, String data, String correlator) throws DmtRemoteException;

	/**
	 * This method sets the access control list of a given <code>nodeUri</code> in session with id
	 * <code>sessionId</code>. The ACL value is passed as a string following the one specified in the OSGi specification.
	 * 
	 * @param sessionId
	 * @param nodeUri
	 * @param aclStr
	 * @throws DmtRemoteException
	 */
	public void setNodeAcl(int sessionId, String nodeUri, String aclStr) throws DmtRemoteException;

	/**
	 * This method returns the access control list of a given <code>nodeUri</code> in session with id
	 * <code>sessionId</code>. The ACL value is returned as a string following the one specified in the OSGi
	 * specification.
	 * 
	 * @param sessionId
	 * @param nodeUri
	 * @return the access control list of the specified node
	 * @throws DmtRemoteException
	 */
	public String getNodeAcl(int sessionId, String nodeUri) throws DmtRemoteException;

	/**
	 * Returns the effective access control list of the node with URI <code>nodeUri</code> in session with id
	 * <code>sessionId</code> taking inheritance into account. The ACL value is returned as a string but in comparison
	 * to {@link #getNodeAcl(int, String)} right hand sides of assignments are not restricted to the allowed mask. In
	 * absent of an own ACL of a node this method looks for an ACL in one of the ascendants and returns a raw ACL string
	 * including all assignments while allowed mask is not specified.
	 * 
	 * @param sessionId
	 * @param nodeUri
	 * @return the effective access control list of the node.
	 * @throws DmtRemoteException
	 */
	public String getEffectiveNodeAcl(int sessionId, String nodeUri) throws DmtRemoteException;

	/**
	 * This method copies a node from <code>fromURI</code> to <code>toURI</code> in session with id
	 * <code>sessionId</code>. The recursive flag indicates whether the entire sub-tree is copied or not.
	 * 
	 * @param sessionId
	 * @param fromURI
	 * @param toURI
	 * @param isRecursive
	 * @throws DmtRemoteException
	 */
	public void copy(int sessionId, String fromURI, String toURI, boolean isRecursive) throws DmtRemoteException;

	/**
	 * This method creates an interior node with URI <code>nodeUri</code> and type <code>type</code> in session with id
	 * <code>sessionId</code>.
	 * 
	 * @param sessionId
	 * @param nodeUri
	 * @param type
	 * @throws DmtRemoteException
	 */
	public void createInteriorNode(int sessionId, String nodeUri, String type) throws DmtRemoteException;

	/**
	 * This method creates a leaf node with URI <code>nodeUri</code>, <code>type</code> and value <code>data</code> in
	 * session with id <code>sessionId</code>.
	 * 
	 * @param sessionId
	 * @param nodeUri
	 * @param data
	 * @param type
	 * @throws DmtRemoteException
	 */
	public void createLeafNode(int sessionId, String nodeUri, DmtData data, String type) throws DmtRemoteException;

	/**
	 * This method deletes a node with URI <code>nodeUri</code> in session with id <code>sessionId</code>.
	 * 
	 * @param sessionId
	 * @param nodeUri
	 * @throws DmtRemoteException
	 */
	public void deleteNode(int sessionId, String nodeUri) throws DmtRemoteException;

	/**
	 * This method renames a node with URI <code>nodeUri</code> to <code>newName</code> in session with id
	 * <code>sessionId</code>.
	 * 
	 * @param sessionId
	 * @param nodeUri
	 * @param newName
	 * @throws DmtRemoteException
	 */
	public void renameNode(int sessionId, String nodeUri, String newName) throws DmtRemoteException;

	/**
	 * This method sets the value <code>value</code> of the node with URI <code>nodeUri</code> in session with id
	 * <code>sessionId</code>.
	 * 
	 * @param sessionId
	 * @param nodeUri
	 * @param value
	 * @throws DmtRemoteException
	 */
	public void setNodeValue(int sessionId, String nodeUri, DmtData value) throws DmtRemoteException;

	/**
	 * This method sets the title <code>title</code> of the node with URI <code>nodeUri</code> in session with id
	 * <code>sessionId</code>.
	 * 
	 * @param sessionId
	 * @param nodeUri
	 * @param title
	 * @throws DmtRemoteException
	 */
	public void setNodeTitle(int sessionId, String nodeUri, String title) throws DmtRemoteException;

	/**
	 * This method sets the type <code>type</code> of the node with URI <code>nodeUri</code> in session with id
	 * <code>sessionId</code>.
	 * 
	 * @param sessionId
	 * @param nodeUri
	 * @param type
	 * @throws DmtRemoteException
	 */
	public void setNodeType(int sessionId, String nodeUri, String type) throws DmtRemoteException;

	/**
	 * This method returns all the children names of node with URI <code>nodeUri</code> in session with id
	 * <code>sessionId</code>.
	 * 
	 * @param sessionId
	 * @param nodeUri
	 * @return all the children names of the specified interior node
	 * @throws DmtRemoteException
	 */
	public String[] getChildNodeNames(int sessionId, String nodeUri) throws DmtRemoteException;

	/**
	 * This method returns the meta data for the given node
	 * 
	 * @param sessionId
	 * @param nodeUri
	 * @return the metadata of the specified node
	 * @throws DmtRemoteException if an error occurs or the node does not exists
	 */
	public MetaNode getMetaNode(int sessionId, String nodeUri) throws DmtRemoteException;

	/**
	 * This method returns the title of the node with URI <code>nodeUri</code> in session with id <code>sessionId</code>
	 * .
	 * 
	 * @param sessionId
	 * @param nodeUri
	 * @return the title of the node with given nodeUri
	 * @throws DmtRemoteException
	 */
	public String getNodeTitle(int sessionId, String nodeUri) throws DmtRemoteException;

	/**
	 * This method returns the type of the node with URI <code>nodeUri</code> in session with id
	 * <code>sessionId</code>.
	 * 
	 * @param sessionId
	 * @param nodeUri
	 * @return the type of the node with given nodeUri
	 * @throws DmtRemoteException
	 */
	public String getNodeType(int sessionId, String nodeUri) throws DmtRemoteException;

	/**
	 * This method returns the value of the node with URI <code>nodeUri</code> in session with id <code>sessionId</code>
	 * .
	 * 
	 * @param sessionId
	 * @param nodeUri
	 * @return the value of the specified node
	 * @throws DmtRemoteException
	 */
	public DmtData getNodeValue(int sessionId, String nodeUri) throws DmtRemoteException;

	/**
	 * This method determines if the node with URI <code>nodeUri</code> is a leaf node in session with id
	 * <code>sessionId</code>.
	 * 
	 * @param sessionId
	 * @param nodeUri
	 * @return <code>true</code> if the given nodeUri is a leaf node, else <code>false</code>
	 * @throws DmtRemoteException
	 */
	public boolean isLeafNode(int sessionId, String nodeUri) throws DmtRemoteException;

	/**
	 * This method returns the size <code>nodeUri</code> in session with id <code>sessionId</code>.
	 * 
	 * @param sessionId
	 * @param nodeUri
	 * @return the size of the specified node
	 * @throws DmtRemoteException
	 */
	public int getNodeSize(int sessionId, String nodeUri) throws DmtRemoteException;

	/**
	 * This method returns the time of last modification of node with URI <code>nodeUri</code> in session with id
	 * <code>sessionId</code>. In case of interior node this method returns the last time when a child node was added or
	 * deleted.
	 * 
	 * @param sessionId
	 * @param nodeUri
	 * @return the modification time of the node with given nodeUri
	 * @throws DmtRemoteException
	 */
	public long getNodeTimestamp(int sessionId, String nodeUri) throws DmtRemoteException;

	/**
	 * This method returns the version of node with URI <code>nodeUri</code> in session with id <code>sessionId</code>.
	 * In case of interior node this node returns the version of the latest modification of a child node.
	 * 
	 * @param sessionId
	 * @param nodeUri
	 * @return the version of the node with given nodeUri
	 * @throws DmtRemoteException
	 */
	public int getNodeVersion(int sessionId, String nodeUri) throws DmtRemoteException;

	/**
	 * This method returns the {@link ShortNodeInfo} of all child nodes of the given <code>nodeUri</code> in session
	 * with id <code>sessionId</code>.
	 * 
	 * @param sessionId
	 * @param nodeUri
	 * @return the {@link ShortNodeInfo} for all child nodes of the specified interior node
	 * @throws DmtRemoteException
	 */
	public ShortNodeInfo[] getChildShortNodeInfo(int sessionId, String nodeUri) throws DmtRemoteException;

	/**
	 * This method returns the {@link NodeInfo} for the given <code>nodeUri</code> in session with id
	 * <code>sessionId</code>.
	 * 
	 * @param sessionId
	 * @param nodeUri
	 * @return the {@link NodeInfo} of the specified node
	 * @throws DmtRemoteException
	 */
	public NodeInfo getNodeInfo(int sessionId, String nodeUri) throws DmtRemoteException;

	/**
	 * This method returns the {@link ShortNodeInfo} for the given <code>nodeUri</code> in session with id
	 * <code>sessionId</code>.
	 * 
	 * @param sessionId
	 * @param nodeUri
	 * @return the {@link ShortNodeInfo} of the specified node
	 * @throws DmtRemoteException
	 */
	public ShortNodeInfo getShortNodeInfo(int sessionId, String nodeUri) throws DmtRemoteException;

}
