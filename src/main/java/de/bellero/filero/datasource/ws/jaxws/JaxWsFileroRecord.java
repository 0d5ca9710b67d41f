/*
 * Wraps a web-service record object so it can be read and edited through the FileroRecord API,
 * passing id, parent, archive node, identifier, version and audit fields straight to and from that
 * object. Attribute views are built lazily: getAttributes matches the record's service attributes
 * by name against the attributes its class declares and caches them in an unmodifiable list. Each
 * view reads and writes the shared wsRecord, and setting a plain value marks the record changed.
 * updateWith swaps in a new service object, resets the changed flag and drops the cached views, so
 * the next getAttributes call rebuilds them from the new data.
 */
package de.bellero.filero.datasource.ws.jaxws;

import com.filero4.jaxws.AttributeApiType;
import com.filero4.jaxws.AttributeBinaryStreamApiMetaInfoType;
import com.filero4.jaxws.AttributeBinaryStreamApiType;
import com.filero4.jaxws.AttributeCharacterStreamApiMetaInfoType;
import com.filero4.jaxws.AttributeCharacterStreamApiType;
import com.filero4.jaxws.RecordApiMetaInfoType;

import de.bellero.filero.datasource.FileroClass;
import de.bellero.filero.datasource.FileroDataType;
import de.bellero.filero.datasource.FileroRecord;
import de.bellero.filero.datasource.util.ArgChecks;
import de.bellero.filero.datasource.ws.WsFileroRecord;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class JaxWsFileroRecord extends WsFileroRecord {

	/**
	 * Backing service object; updateWith can replace it, and every getter reads whichever instance
	 * is current.
	 */
	private RecordApiMetaInfoType wsRecord;
	/**
	 * Cached attribute views; null means not yet built or discarded by updateWith.
	 */
	private List<FileroRecord.Attribute> attributes;

	JaxWsFileroRecord(RecordApiMetaInfoType wsRecord, FileroClass fileroClass) {
		// fileroClass is checked inside the super call, because Java requires that call to come
		// first in a constructor.
		super(ArgChecks.notNull(fileroClass, "fileroClass"));
		ArgChecks.notNull(wsRecord, "wsRecord");
		this.wsRecord = wsRecord;
	}

	RecordApiMetaInfoType getWsRecord() {
		return wsRecord;
	}

	@Override
	public long getId() {
		return wsRecord.getId();
	}

	@Override
	protected void doSetId(long id) {
		wsRecord.setId(Long.valueOf(id));
	}

	@Override
	protected void doSetParentId(long id) {
		wsRecord.setParentId(Long.valueOf(id));
	}

	@Override
	protected void setChanged(boolean changed) {
		super.setChanged(changed);
	}

	@Override
	protected void setIdentifier(String identifier) {
		wsRecord.setIdentifier(identifier);
	}

	@Override
	public String getFileroClassName() {
		return wsRecord.getClassname();
	}

	@Override
	public Long getParentId() {
		Long parentId = wsRecord.getParentId();
		// The service stores 0 for "no parent"; this maps it to null, so a stored 0 reads as null
		// while 17 reads as 17.
		if (parentId != null && parentId.longValue() == 0)
			parentId = null;
		return parentId;
	}

	@Override
	public void setParentId(Long parentId) {
		// isNew comes from the superclass; records that already exist must be moved instead, as
		// the message says.
		if (!isNew())
			throw new IllegalStateException("Parent ID can only be set on new records. Use moveRecord(...) to move existing records.");
		// null is written as 0, the inverse of getParentId, so setParentId(null) followed by
		// getParentId() yields null again.
		if (parentId == null)
			parentId = 0L;
		doSetParentId(parentId);
	}

	@Override
	public long getArchiveNodeId() {
		return wsRecord.getArchiveNodeId();
	}

	@Override
	protected void setArchiveNodeId(long archiveNodeId) {
		wsRecord.setArchiveNodeId(archiveNodeId);
	}

	@Override
	public String getArchiveNodePath() {
		return wsRecord.getArchiveNodePath();
	}

	@Override
	public String getIdentifier() {
		return wsRecord.getIdentifier();
	}

	@Override
	public long getVersion() {
		return wsRecord.getVersion();
	}

	@Override
	public boolean isDeleted() {
		return wsRecord.isDeleted();
	}

	@Override
	public Instant getCreatedOn() {
		// A missing timestamp gives null instead of failing in the conversion from the XML
		// calendar to an Instant.
		if (wsRecord.getCreationTimeStamp() == null)
			return null;
		return wsRecord.getCreationTimeStamp().toGregorianCalendar().toInstant();
	}

	@Override
	public String getCreatedBy() {
		return wsRecord.getCreationUser();
	}

	@Override
	public Instant getLastModifiedOn() {
		if (wsRecord.getChangeTimeStamp() == null)
			return null;
		return wsRecord.getChangeTimeStamp().toGregorianCalendar().toInstant();
	}

	@Override
	public String getLastModifiedBy() {
		return wsRecord.getChangeUser();
	}

	/**
	 * The cache has to be cleared here because existing views hold attribute objects of the old
	 * service record and would otherwise read from and write into the discarded one.
	 */
	void updateWith(RecordApiMetaInfoType wsRecord) {
		this.wsRecord = wsRecord;
		setChanged(false);
		clearReferencedRecords();
		attributes = null;
	}

	@Override
	public List<FileroRecord.Attribute> getAttributes() {
		if (attributes == null) {
			// Indexes the service attributes by name; if a name occurs twice, the later one wins.
			Map<String, AttributeApiType> attributesByName = new HashMap<>();
			for (AttributeApiType wsAttribute : wsRecord.getAttributes().getAttributeApi())
				attributesByName.put(wsAttribute.getName(), wsAttribute);
			// The list follows the class's attribute order. A class attribute missing from the
			// record gets a view with a null service attribute, and service attributes the class
			// does not declare are left out.
			List<FileroRecord.Attribute> attributesTemp = new ArrayList<>(getFileroClass().getAttributes().size());
			for (FileroClass.Attribute<?> attribute : getFileroClass().getAttributes()) {
				attributesTemp.add(new JaxWsAttribute(attribute.getName(), attributesByName.get(attribute.getName())));
			}
			// Callers cannot add or remove entries, but values still change through the views.
			attributes = Collections.unmodifiableList(attributesTemp);
		}
		return attributes;
	}

	/**
	 * Non-static inner class so each view can reach the enclosing record's wsRecord,
	 * getFileroClass and setChanged.
	 */
	class JaxWsAttribute extends AbstractWsAttribute {

		private String name;
		/**
		 * Null while the record has no such attribute; doSetValue can create it later for stream
		 * attributes.
		 */
		private AttributeApiType wsAttribute;

		public JaxWsAttribute(String name, AttributeApiType wsAttribute) {
			this.name = name;
			this.wsAttribute = wsAttribute;
		}

		AttributeApiType getWsAttribute() {
			return wsAttribute;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public FileroDataType<?> getType() {
			// Type, multivalued and required are looked up by name in the class definition on
			// every call, not stored in the view.
			return getFileroClass().getAttribute(getName()).getType();
		}

		@Override
		public boolean isMultivalued() {
			return getFileroClass().getAttribute(getName()).isMultivalued();
		}

		@Override
		public boolean isRequired() {
			return getFileroClass().getAttribute(getName()).isRequired();
		}

		@Override
		protected String doGetValue() {
			// An attribute absent from the record reads as null.
			return wsAttribute != null ? wsAttribute.getValue() : null;
		}

		@Override
		protected void doSetValue(String value) {
			// A missing stream attribute is created on demand, binary or character according to
			// the class definition, named, and appended to the record's attribute list so it
			// becomes part of wsRecord.
			if (wsAttribute == null && getType().equals(FileroDataType.STREAM)) {
				if (((FileroClass.StreamAttribute) getFileroClass().getAttribute(getName())).isBinaryStream())
					wsAttribute = new AttributeBinaryStreamApiType();
				else
					wsAttribute = new AttributeCharacterStreamApiType();
				wsAttribute.setName(getName());
				wsRecord.getAttributes().getAttributeApi().add(wsAttribute);
			}
			wsAttribute.setValue(value);
			// Setting any plain value marks the whole record changed.
			setChanged(true);
		}

		@Override
		protected byte[] doGetBinaryStreamValue() {
			if (wsAttribute == null)
				return null;
			// Reads both the plain binary type that doSetValue creates and the meta-info variant;
			// any other attribute type is a state error.
			if (wsAttribute instanceof AttributeBinaryStreamApiType)
				return ((AttributeBinaryStreamApiType) wsAttribute).getStreamValue();
			else if (wsAttribute instanceof AttributeBinaryStreamApiMetaInfoType)
				return ((AttributeBinaryStreamApiMetaInfoType) wsAttribute).getStreamValue();
			else
				throw new IllegalStateException("not a binary stream type");
		}

		@Override
		protected String doGetTextStreamValue() {
			if (wsAttribute == null)
				return null;
			if (wsAttribute instanceof AttributeCharacterStreamApiType)
				return ((AttributeCharacterStreamApiType) wsAttribute).getStreamValue();
			else if (wsAttribute instanceof AttributeCharacterStreamApiMetaInfoType)
				return ((AttributeCharacterStreamApiMetaInfoType) wsAttribute).getStreamValue();
			else
				throw new IllegalStateException("not a text stream type");
		}

		@Override
		protected void doSetBinaryStreamValue(byte[] value) {
			// doSetValue(null) first creates the stream attribute object and marks the record
			// changed; the type check below then chooses the matching setter.
			if (wsAttribute == null)
				doSetValue(null);
			if (wsAttribute instanceof AttributeBinaryStreamApiType)
				((AttributeBinaryStreamApiType) wsAttribute).setStreamValue(value);
			else if (wsAttribute instanceof AttributeBinaryStreamApiMetaInfoType)
				((AttributeBinaryStreamApiMetaInfoType) wsAttribute).setStreamValue(value);
			else
				throw new IllegalStateException("not a binary stream type");
		}

		@Override
		protected void doSetTextStreamValue(String value) {
			// Same on-demand creation as for binary streams, so a text stream can be set on a
			// record that did not contain it yet.
			if (wsAttribute == null)
				doSetValue(null);
			if (wsAttribute instanceof AttributeCharacterStreamApiType)
				((AttributeCharacterStreamApiType) wsAttribute).setStreamValue(value);
			else if (wsAttribute instanceof AttributeCharacterStreamApiMetaInfoType)
				((AttributeCharacterStreamApiMetaInfoType) wsAttribute).setStreamValue(value);
			else
				throw new IllegalStateException("not a text stream type");
		}

	}
}
