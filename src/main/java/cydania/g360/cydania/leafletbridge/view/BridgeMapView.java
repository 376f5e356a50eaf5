/*
 * Hosts a map inside a fragment: when the view is created, a web view from AbstractWebViewFactory
 * is added to the layout's bridgeFrame and wrapped in a DefaultBridgeMap, which callers reach
 * through getMap.
 */
package cydania.g360.cydania.leafletbridge.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import cydania.g360.R;
import cydania.g360.cydania.leafletbridge.abstractWebView.AbstractWebView;
import cydania.g360.cydania.leafletbridge.abstractWebView.AbstractWebViewFactory;
import cydania.g360.cydania.leafletbridge.map.BridgeMap;
import cydania.g360.cydania.leafletbridge.map.DefaultBridgeMap;

public class BridgeMapView extends Fragment
{
  private BridgeMap map;
  /**
   * Needs the inflated layout and an attached activity; the web view fills the frame, and the map
   * is built over that same web view.
   */
  private void initMapView(View v)
  {
    AbstractWebView webView = AbstractWebViewFactory.getAbstractWebView(getActivity());

    FrameLayout.LayoutParams l =
        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    webView.getView().setLayoutParams(l);
    FrameLayout frame = (FrameLayout) v.findViewById(R.id.bridgeFrame);

    frame.addView(webView.getView());

    map = new DefaultBridgeMap(webView, getActivity());
  }

  /**
   * Null until onCreateView has run; every new view replaces it with a map over a fresh web view.
   */
  public BridgeMap getMap()
  {
    return map;
  }

  public static BridgeMapView newInstance()
  {
    BridgeMapView fragment = new BridgeMapView();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    getArguments();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    View v = inflater.inflate(R.layout.fragment_bridge_map_view, container, false);
    initMapView(v);
    return v;
  }
}
