package com.melbevel.msatoapp.nfc;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melbevel.init.R;

import java.util.ArrayList;

/**
 * Adapter with one row per tag. Each entry is expected as "name&scene1;scene2;...".
 */
class ScheduleSimpleItemManager extends BaseAdapter {
	Activity context;
	ArrayList<String> tagNome;
	public ScheduleSimpleItemManager(Activity context){
		this.context = context;
	}
	public ScheduleSimpleItemManager(Activity context, ArrayList<String> tagName){
		this.context = context;
		this.tagNome = tagName;
	}
	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		LayoutInflater  inf = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		View row = inf.inflate(R.layout.onetagcompactitem,parent, false);
		TextView nome = (TextView) row.findViewById(R.id.nome);
		TextView canais = (TextView) row.findViewById(R.id.cenarios);
		// Each entry must contain '&' followed by the scene list, otherwise mSplit[1] is out of
		// range.
		String[] mSplit = tagNome.get(position).split("&");
		nome.setText(mSplit[0]);
		String[] cenariosSeparados = mSplit[1].split(";");
		//Loop para formatar o nome de cada cenário a ser mostrado na lista
		for(int i = 0; i < cenariosSeparados.length; i++){
			//Verifica se possui um caractere "." na string caso possua o primeiro parte da string é removida
			if(cenariosSeparados[i].contains(".")){
				// The search for '.' starts after the length of "individual." (11 characters). For
				// example, "individual.x.Name" gives index 12 and becomes "Name". With no '.' past
				// that point, index is -1 and the whole string is kept.
				int index = cenariosSeparados[i].indexOf('.',"individual.".length());
				cenariosSeparados[i] = cenariosSeparados[i].substring(index+1,cenariosSeparados[i].length());	
			}
		}
		String cenariosFraseSaida = ""; //frase do cenário
		//Loop para colocar na lista mostrada ao usuário a formatação correta, caso possua mais de um cenário colocar "," entre eles e tambem espaço
		for(int i = 0; i < cenariosSeparados.length; i++){
			if(i > 0){
				cenariosFraseSaida += ", ";
			}
			cenariosFraseSaida+=cenariosSeparados[i];
		}
		canais.setText(cenariosFraseSaida);
		return row;
	}


	@Override
	public int getCount() {
		return this.tagNome.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
