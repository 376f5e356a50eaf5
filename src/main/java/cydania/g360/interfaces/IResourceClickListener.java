/*
 * Declares click callbacks for a resource's URL, mail address, phone number, address with latitude
 * and longitude, or customer Resource; the mail, phone and address callbacks also pass the
 * previously shown View.
 */
package cydania.g360.interfaces;

import android.view.View;

import cydania.g360.data.resources.Resource;

public interface IResourceClickListener {

    public void onURLClick(String url);

    public void onMailClick(String address, View prevView);

    public void onPhoneNumberClick(String phoneNumber, View prevView);

    public void onAddressClick(String address, double latitude, double longitude, View prevView);

    void onCustomerResourceClick(Resource customerResource);
}
