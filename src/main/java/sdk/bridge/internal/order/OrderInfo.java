package sdk.bridge.internal.order;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/** The game's order: its own serial, the product and the game's extra info. */
public class OrderInfo implements Parcelable {
	public String cooperatorOrderSerial;
	public String productId;
	public String extInfo;

	public OrderInfo() {
	}

	public static final Creator<OrderInfo> CREATOR = new Creator<OrderInfo>() {
		public OrderInfo createFromParcel(Parcel in) {
			OrderInfo order = new OrderInfo();
			order.cooperatorOrderSerial = in.readString();
			order.productId = in.readString();
			order.extInfo = in.readString();
			return order;
		}

		public OrderInfo[] newArray(int size) {
			return new OrderInfo[size];
		}
	};

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(cooperatorOrderSerial);
		out.writeString(productId);
		out.writeString(extInfo);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/** The order as JSON, the form in which the game gets it. */
	@Override
	public String toString() {
		try {
			return new JSONObject().put("cooperatorOrderSerial", cooperatorOrderSerial)
					.put("productId", productId).put("extInfo", extInfo).toString();
		} catch (Exception e) {
			return "{}";
		}
	}
}
