/*
 * Holds one license's serial number, description, optional validity dates, feature codes and
 * fingerprints. Instances come from the package-private builder, which LicenseFileParser fills
 * token by token, or from the copy constructor. The two sets are transient: writeObject writes
 * them by hand, and readObject rebuilds them into fresh HashSets and repeats the date-order check
 * that create enforces.
 */
package com.zendanix.security.license.service;

import com.zendanix.security.internal.fp.service.FingerPrint;
import com.zendanix.security.internal.fp.service.impl.FingerPrintImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.Assert;

/**
 * Information about DataFlyer license such as features, validity period etc.
 */
public final class LicenseInformation implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private final String serialNumber;
	private final String description;
	private final Date startDate;
	private final Date expirationDate;
	/**
	 * Transient so that serialization goes through the custom writeObject and readObject. The
	 * builder, the copy constructor and readObject each supply a set, so this field is never null
	 * after construction.
	 */
	private transient Set<String> features;
	private transient Set<FingerPrint> fingerPrints;

	/**
	 * Builder for license information objects.
	 */
	static class LicenseInformationBuilder {
		private String serialNumber;
		private String description;
		private Date startDate;
		private Date expirationDate;
		private Set<String> features;
		private Set<FingerPrint> fingerPrints;

		private LicenseInformationBuilder() {
		}
		
		/**
		 * The add methods write straight into these sets, so they must exist before any add call.
		 * Making the constructor private ensures every builder comes through here.
		 */
		public static LicenseInformationBuilder newInstance() {
			final LicenseInformationBuilder b = new LicenseInformationBuilder();
			b.fingerPrints = new HashSet<FingerPrint>();
			b.features = new HashSet<String>();
			return b;
		}

		public LicenseInformationBuilder setSerialNumber(final String serialNumber) {
			this.serialNumber = serialNumber;
			return this;
		}

		public LicenseInformationBuilder setDescription(final String description) {
			this.description = description;
			return this;
		}

		public LicenseInformationBuilder setStartDate(final Date startDate) {
			this.startDate = startDate;
			return this;
		}

		public LicenseInformationBuilder setExpirationDate(final Date expirationDate) {
			this.expirationDate = expirationDate;
			return this;
		}

		public LicenseInformationBuilder addFeatures(final Collection<String> features) {
			this.features.addAll(features);
			return this;
		}

		/**
		 * A null array adds nothing. Null elements inside the array are added as they are, and
		 * duplicates collapse in the set.
		 */
		public LicenseInformationBuilder addFeatures(final String... features) {
			if (features != null) {
				for (String f : features) {
					this.features.add(f);
				}
				return this;
			}
			return this;
		}

		public LicenseInformationBuilder addFingerPrints(final Collection<? extends FingerPrint> fingerprints) {
			this.fingerPrints.addAll(fingerprints);
			return this;
		}

		/**
		 * A null array adds nothing. A repeated fingerprint is kept once, as decided by its equals
		 * and hashCode.
		 */
		public <T extends FingerPrint> LicenseInformationBuilder addFingerPrints(final T... fingerprints) {
			if (fingerprints != null) {
				for (FingerPrint fingerPrint : fingerprints) {
					this.fingerPrints.add(fingerPrint);
				}
				return this;
			}
			return this;
		}

		public LicenseInformation create() {
			// mandatory attributes
			Assert.isNotNull(serialNumber, "Serial number must not be null");
			Assert.isNotNull(description, "Description must not be null");

			// logical checks
			if (startDate != null && expirationDate != null && startDate.after(expirationDate)) {
				throw new IllegalArgumentException("Start date must be before end date");
			}

			final LicenseInformation ret = new LicenseInformation(serialNumber, description, startDate, expirationDate,
					features, fingerPrints);
			return ret;
		}
	}

	private LicenseInformation(final String serialNumber, final String description, final Date startDate,
			final Date expirationDate, final Set<String> features, final Set<FingerPrint> fingerPrints) {
		super();
		this.serialNumber = serialNumber;
		this.description = description;
		this.startDate = startDate;
		this.expirationDate = expirationDate;
		this.features = features;
		this.fingerPrints = fingerPrints;
	}

	/**
	 * @return the serialNumber
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the startDate
	 */
	public Date getStartDate() {
		return startDate;
	}

	/**
	 * @return the expirationDate
	 */
	public Date getExpirationDate() {
		return expirationDate;
	}

	/**
	 * @return an unmodifiable view of the feature set
	 */
	public Set<String> getFeatures() {
		// Returns a read-only view of the live set, so callers cannot add or remove features.
		return Collections.unmodifiableSet(features);
	}

	/**
	 * @return an unmodifiable view of the fingerprint set
	 */
	public Set<FingerPrint> getFingerPrints() {
		return Collections.unmodifiableSet(fingerPrints);
	}

	// writes default fields and all transient fields
	private void writeObject(final ObjectOutputStream stream) throws IOException {
		// Writes serialNumber, description and both dates first. The counts and elements below
		// must be written in exactly the order readObject reads them.
		stream.defaultWriteObject();
		// Each set is stored as its size followed by its elements. For example, features {F1, F2}
		// are written as 2, "F1", "F2", in HashSet iteration order.
		stream.writeInt(features.size());
		for (String feature : features) {
			stream.writeObject(feature);
		}
		stream.writeInt(fingerPrints.size());
		for (FingerPrint fp : fingerPrints) {
			// Fingerprints are written as objects, so their runtime class must be Serializable, or
			// writing fails with NotSerializableException.
			stream.writeObject(fp);
		}
	}

	// reads all default fields and fills the transient
	// fields with the stuff that we persisted
	private void readObject(final ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		final int featureNum = stream.readInt();
		// The set is sized from the stored count, so the loop reads exactly as many elements as
		// writeObject wrote. A negative count makes the HashSet constructor throw
		// IllegalArgumentException.
		features = new HashSet<String>(featureNum);
		for (int i = 0; i < featureNum; i++) {
			// If the stream holds something other than a String at this position, the cast fails
			// with ClassCastException.
			features.add((String) stream.readObject());
		}
		final int fpNum = stream.readInt();
		fingerPrints = new HashSet<FingerPrint>(fpNum);
		for (int i = 0; i < fpNum; i++) {
			fingerPrints.add((FingerPrint) stream.readObject());
		}

		// check that start date is before end date
		if (startDate != null && expirationDate != null && startDate.after(expirationDate)) {
			throw new InvalidObjectException("Start date must be before expiration date");
		}
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(serialNumber);
		sb.append("\n");
		sb.append(description);
		sb.append("\nStart: ");
		sb.append(startDate);
		sb.append("\nEnd: ");
		sb.append(expirationDate);
		sb.append("\nFeatures:\n");
		for (String s : features) {
			sb.append(s);
			sb.append("\n");
		}
		sb.append("Fingerprints:\n");
		for (FingerPrint fp : fingerPrints) {
			sb.append(fp.getName());
			sb.append(":");
			sb.append(fp.getFingerPrint());
			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * Copy constructor that creates a copy of the given license information
	 * object.
	 * 
	 * @param source
	 *            the object to copy
	 */
	public LicenseInformation(final LicenseInformation source) {
		// Checked explicitly so that a null source fails here with a message instead of at the
		// first getter call.
		if (source == null) {
			throw new NullPointerException("Source must not be null");
		}
		description = source.getDescription();
		serialNumber = source.getSerialNumber();
		// New Date objects and new HashSets are built, so later changes to source's dates or sets
		// do not reach the copy. The set elements themselves are still shared.
		if (source.getStartDate() != null) {
			startDate = new Date(source.getStartDate().getTime());
		} else {
			startDate = null;
		}
		if (source.getExpirationDate() != null) {
			expirationDate = new Date(source.getExpirationDate().getTime());
		} else {
			expirationDate = null;
		}
		this.features = new HashSet<String>(source.getFeatures());
		this.fingerPrints = new HashSet<FingerPrint>(source.getFingerPrints());
	}
	
	/**
	 * Builds a license with no start date and an expiration of the current time, so the date check
	 * passes. It round-trips the license through Java serialization in memory to exercise
	 * writeObject and readObject, then prints the result.
	 */
	public static void main(String[] args) throws IOException, ClassNotFoundException {
		LicenseInformationBuilder b = LicenseInformationBuilder.newInstance();
		b.setDescription("test");
		b.setExpirationDate(new Date());
		b.setSerialNumber("asdfasdfasdf");
		b.addFeatures("F1", "F2");
		b.addFingerPrints(new FingerPrintImpl("asdfasdf", "asdfgsdfgs"), 
						  new FingerPrintImpl("dd", "ddddddd"));
		LicenseInformation info = b.create();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(info);
		out.close();
		ByteArrayInputStream in = new ByteArrayInputStream(bytes.toByteArray());
		ObjectInputStream inStream = new ObjectInputStream(in);
		LicenseInformation infoLoaded = (LicenseInformation)inStream.readObject();
		System.out.println(infoLoaded);
		
		System.out.println(System.getProperty("user.home"));
	}
}
