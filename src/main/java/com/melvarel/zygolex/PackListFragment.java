/*
 * Shows the packs returned by the shared data source in a list and rebuilds the list on lifecycle
 * events and on pack broadcasts. refreshDisplay reads children of _view, so onCreateView must have
 * run before it; onActivityCreated and onResume both call it. The receiver is registered with the
 * hosting activity in onResume and unregistered in onPause, so broadcasts are handled only between
 * those two calls. Tapping a buy control opens PackInfoActivity for the pack code held in that
 * view's tag.
 */
package com.melvarel.zygolex;

import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melvarel.zygolex.datamodel.Pack;

import java.util.List;

/**
 * Lists the packs not yet purchased (kPackStatusNotPurchased) and rebuilds the list whenever a pack
 * broadcast arrives while the fragment is resumed.
 */
public class PackListFragment extends ListFragment {
    private static String LOGTAG = "ZYGOLEX";
    private ListView _listView;
    private View _view;
    private List<Pack> _packs;
    private BroadcastReceiver _receiver;
    private AlertFragment _alertFragment;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because refreshDisplay and buyClickHandler find children and the context
        // through this view.
        _view = inflater.inflate(R.layout.packlist_fragment, container, false);
        return _view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshDisplay();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshDisplay();

        // The null check stops a second receiver from being registered; onPause clears the field,
        // so each resume after a pause builds a fresh one.
        if (_receiver == null) {
            _receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (Zygolex.BROADCAST_PACKDATAUPDATED.equals(intent.getAction())) {
                        if (_alertFragment != null)
                            _alertFragment.dismiss();
                        refreshDisplay();
                    }else if(Zygolex.BROADCAST_PACKRESTOREUPDATED.equals(intent.getAction())){
                        refreshDisplay();
                    }else if(Zygolex.BROADCAST_PACKPURCHASED.equals(intent.getAction())){
                        // The alert comes before the rebuild; the bought pack drops out of the
                        // list because the query only asks for the not-purchased status.
                        Zygolex.showAlertDialog(getActivity(),"Pack purchased", "You can find your purchased pack under the Packs Purchased list", null);
                        refreshDisplay();
                    }else if(Zygolex.BROADCAST_PACKSRESTORED.equals(intent.getAction())){
                        refreshDisplay();
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Zygolex.BROADCAST_PACKDATAUPDATED);
            filter.addAction(Zygolex.BROADCAST_PACKRESTOREUPDATED);
            filter.addAction(Zygolex.BROADCAST_PACKSRESTORED);
            filter.addAction(Zygolex.BROADCAST_PACKPURCHASED);
            filter.addAction(Zygolex.BROADCAST_QUERYUSERFAILED);
            // Registered on the activity, so onPause must unregister it through the same activity.
            getActivity().registerReceiver(_receiver, filter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (_receiver != null) {
            getActivity().unregisterReceiver(_receiver);
            // Cleared so the null check in onResume registers again on the next resume.
            _receiver = null;
        }
    }

    public void refreshDisplay() {
        // Queried again on every call, so the list always reflects the data source at refresh
        // time.
        _packs = Zygolex.datasource.findPacksWithStatus(Pack.kPackStatusNotPurchased);

        _listView = (ListView) _view.findViewById(android.R.id.list);
        // When the query returns no packs, the list shows the empty view instead.
        _listView.setEmptyView(_view.findViewById(android.R.id.empty));

        // Each refresh replaces the adapter rather than updating the old one in place.
        ArrayAdapter<Pack> adapter = new PackListAdapter(_view.getContext(), _packs, null);
        _listView.setAdapter(adapter);
    }

    public void buyClickHandler(View view) {
        // The tag must hold the pack code as a String, or the cast throws ClassCastException.
        String packCode = (String) view.getTag();

        Intent intent = new Intent(_view.getContext(), PackInfoActivity.class);
        intent.putExtra("packCode",packCode);

        startActivity(intent);


    }

}
