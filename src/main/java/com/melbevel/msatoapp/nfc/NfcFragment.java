package com.melbevel.msatoapp.nfc;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melbevel.init.R;
import com.melbevel.utils.DatabaseHandler;
import com.melbevel.utils.ScreenConf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Lists the stored NFC tags. Swiping a row reveals a delete action that removes the tag and
 * rebuilds this fragment.
 */
public class NfcFragment extends Fragment {
	static SwipeMenuListView lista;
	LinearLayout ll;
	ScreenConf sc;
	static Button btAddAgend;

	public NfcFragment() {
	}

	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedinstance) {
		//Recupera as tags NFC cadastradas no banco e monta a lista, a view de cada item é feita pela classe ScheduleSimpleItemManager
		ll = (LinearLayout) inflater.inflate(R.layout.nfc_fragment, container,
				false);
		sc = (ScreenConf) getActivity().getApplication();
		lista = (SwipeMenuListView) ll.findViewById(R.id.nfc_list);
		DatabaseHandler mDatabase = new DatabaseHandler(getActivity()
				.getApplicationContext());


		HashMap<String, String> mDatabaseMap = mDatabase.getNfcTags();
		final ArrayList<String> tags = new ArrayList<String>();
		final ArrayList<String> tagsId = new ArrayList<String>();


		// tags and tagsId are filled in the same pass, so index i in both lists refers to the same
		// map entry. The delete handler relies on this pairing to turn a row position into a tag
		// id. Row order follows the HashMap's iteration order.
		Iterator it = mDatabaseMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pair = (Map.Entry) it.next();
			Log.d("NFC", pair.getKey() + "=>" + pair.getValue());
			tags.add((String) pair.getValue());
			tagsId.add((String) pair.getKey());
		}

		final ScheduleSimpleItemManager adp = new ScheduleSimpleItemManager(
				getActivity(), tags);
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				lista.setAdapter(adp);
			}
		});
		/*
                    A lista é feita de forma que permita deletar as tags, o processo é bem simples, segue o codigo abaixo
                    criamos um objeto do tipo SwipeMenuCreator
                    configuramos a cor e o tamanho do botão
                    Depois colocar o método setMenuCreator no objeto da lista.
		 */
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@SuppressLint("NewApi")
            @Override
			public void create(SwipeMenu menu) {
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
				// set item width
				Display display = getActivity().getWindowManager().getDefaultDisplay();
				Point size = new Point();
				// Display.getSize is missing on older platforms, so a NoSuchMethodError falls back
				// to the older getWidth and getHeight.
				try {
				    display.getSize(size);
				} catch (NoSuchMethodError s) {
				    size.x = display.getWidth();
				    size.y = display.getHeight();
				}
				// The delete button is 15% of the display width. For example, a 1080 px wide
				// screen gives 162 px.
				deleteItem.setWidth((int) (size.x*0.15));
				deleteItem.setIcon(R.drawable.ic_delete);
				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};

		lista.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				switch (index) {
				// Index 0 is the only item the creator adds, which is the delete button.
				case 0:
					//Deletar a tag quando selecionada apenas se não estiver em modo de demonstração
					if (!sc.isDemonstrationMode()) {
						DatabaseHandler mDatabase = new DatabaseHandler(
								getActivity().getApplicationContext());
						//Pegar o id da tag com base na posição na lista
						String mTag = tagsId.get(position);
						mDatabase.delNfcTag(mTag);
						mDatabase.close();
						// A fresh NfcFragment reads the database again, so the rows and tagsId
						// line up after the deletion.
						FragmentTransaction ft = getActivity()
								.getSupportFragmentManager().beginTransaction();
						ft.replace(R.id.linear_fragment, new NfcFragment());
						ft.commit();
					} else {
						Toast.makeText(
								getActivity(),
								"Não é possivel deletar em modo de demonstração",
								Toast.LENGTH_SHORT).show();
					}
					break;
				}
				return false;
			}
		});
		lista.setMenuCreator(creator);
		return ll;
	}

}
