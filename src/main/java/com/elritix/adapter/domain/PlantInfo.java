/*
 * Holds one plant record as thirteen string fields and lets it travel through Android Parcels.
 * writeToParcel and CREATOR.createFromParcel form a pair: values are written and read back purely
 * by position, with no names or markers in between. Both must therefore list the fields in the
 * same order, and a new field has to be added to both at the same place or every later field is
 * read into the wrong slot.
 */
package com.elritix.adapter.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class PlantInfo implements Parcelable {

	private String url;
	/**
	 * Kept separate from name; getView shows name, while plant_name is reached only through the
	 * lowercase getplant_name and setplant_name.
	 */
	private String plant_name;
	private String name;
	private String addr;
	private String brife;
	private String id;
	private String humidity;
	private String flag;
	private String mark;
	private String condition_A;
	private String condition_B;
	private String condition_C;
	private String condition_D;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getBrife() {
		return brife;
	}

	public void setBrife(String brife) {
		this.brife = brife;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getplant_name() {
		return plant_name;
	}

	/**
	 * Assigns plant_name, not name, even though the parameter is called name.
	 */
	public void setplant_name(String name) {
		this.plant_name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the humidity
	 */
	public String getHumidity() {
		return humidity;
	}

	/**
	 * @param humidity
	 *            the humidity to set
	 */
	public void setHumidity(String humidity) {
		this.humidity = humidity;
	}

	/**
	 * @return the flag
	 */
	public String getFlag() {
		return flag;
	}

	/**
	 * @param flag
	 *            the flag to set
	 */
	public void setFlag(String flag) {
		this.flag = flag;
	}

	/**
	 * @return the mark
	 */
	public String getMark() {
		return mark;
	}

	/**
	 * @param mark
	 *            the mark to set
	 */
	public void setMark(String mark) {
		this.mark = mark;
	}

	/**
	 * @return the condition_A
	 */
	public String getCondition_A() {
		return condition_A;
	}

	/**
	 * @param condition_A
	 *            the condition_A to set
	 */
	public void setCondition_A(String condition_A) {
		this.condition_A = condition_A;
	}

	/**
	 * @return the condition_B
	 */
	public String getCondition_B() {
		return condition_B;
	}

	/**
	 * @param condition_B
	 *            the condition_B to set
	 */
	public void setCondition_B(String condition_B) {
		this.condition_B = condition_B;
	}

	/**
	 * @return the condition_C
	 */
	public String getCondition_C() {
		return condition_C;
	}

	/**
	 * @param condition_C
	 *            the condition_C to set
	 */
	public void setCondition_C(String condition_C) {
		this.condition_C = condition_C;
	}

	/**
	 * @return the condition_D
	 */
	public String getCondition_D() {
		return condition_D;
	}

	/**
	 * @param condition_D
	 *            the condition_D to set
	 */
	public void setCondition_D(String condition_D) {
		this.condition_D = condition_D;
	}

	/**
	 * Returns 0 because no field holds a file descriptor; every field is a String.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order, with addr before name, differs from the field declarations; only this
		// sequence matters, and null fields round-trip as null through writeString and readString.
		dest.writeString(url);
		dest.writeString(addr);
		dest.writeString(name);
		dest.writeString(plant_name);
		dest.writeString(brife);
		dest.writeString(id);
		dest.writeString(humidity);
		dest.writeString(flag);
		dest.writeString(mark);
		dest.writeString(condition_A);
		dest.writeString(condition_B);
		dest.writeString(condition_C);
		dest.writeString(condition_D);
	}

	/**
	 * Android looks up this public static final field named CREATOR to rebuild PlantInfo objects
	 * from a Parcel.
	 */
	public static final Parcelable.Creator<PlantInfo> CREATOR = new Parcelable.Creator<PlantInfo>() {

		@Override
		public PlantInfo createFromParcel(Parcel source) {
			// Uses the implicit no-argument constructor and assigns the private fields directly.
			PlantInfo detail = new PlantInfo();
			// read in the same order as writeToParcel
			detail.url = source.readString();
			detail.addr = source.readString();
			detail.name = source.readString();
			detail.plant_name = source.readString();
			detail.brife = source.readString();
			detail.id = source.readString();
			detail.humidity = source.readString();
			detail.flag = source.readString();
			detail.mark = source.readString();
			detail.condition_A = source.readString();
			detail.condition_B = source.readString();
			detail.condition_C = source.readString();
			detail.condition_D = source.readString();

			return detail;
		}

		@Override
		public PlantInfo[] newArray(int size) {

			return new PlantInfo[size];
		}

	};

}
