package com.melbevel.init;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.melbevel.msatoapp.TimerFragment;
import com.melbevel.utils.ScreenConf;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment para criar um timer e envia-lo para a central.
 */
public class EditTimerFragment extends Fragment implements View.OnClickListener, DialogInterface.OnClickListener{
    /**
     * Same key as the schedule editor, so both can share one scenario list string.
     */
    private static final String JSON_CENARIOS = "cenariosInformation";
    /**
     * The IP is read only on save, to choose which central receives the timer.
     */
    private static final String IP_EXTRA = "ipInformation";

    JSONArray scenarios;
    TimePicker timePicker;
    TextView scenarioText;
    boolean[] selectedScenarios; // Lista de bits dos cenarios, determinando quais cenarios estao selecionados
    LinearLayout linearLayout;
    ImageButton[] dayButtons;
    EditText nameEdit;
    CheckBox notifyCheck;
    String scheduleJsonArg;
    ScreenConf screenConf;

    public EditTimerFragment() {

    }

    /**
     * Creates a new timer; no existing timer JSON is read, so every field starts at its default.
     */
    public static EditTimerFragment newInstance(String cenarios, String ip) {
        EditTimerFragment fragment = new EditTimerFragment();
        Bundle args = new Bundle();
        args.putString(IP_EXTRA, ip);
        args.putString(JSON_CENARIOS, cenarios);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollLayout = (ScrollView) inflater.inflate(R.layout.fragment_edit_timer, null); // Main ScrollView de todo o layout
        dayButtons = new ImageButton[7]; // Buttons de dias da semana
        screenConf = (ScreenConf) this.getActivity().getApplication();
        LinearLayout scrollChild = (LinearLayout) scrollLayout.getChildAt(0); // Scroll child, aonde comeca o inferior

        // Tratamento da lista de cenarios
        try {
            // If the scenario list fails to parse, the rest of the setup is skipped and the view
            // is returned with no listeners attached.
            scenarios = new JSONArray(this.getArguments().getString(JSON_CENARIOS)); // Le a lista de cenarios recebido da mainFragment
            selectedScenarios = new boolean[scenarios.length()]; // Lista de Bits da lista de cenarios (selecionado ou nao selecionado)

            // Tratamento do cenario
            scenarioText = (TextView) scrollLayout.findViewById(R.id.cenario_spinner);
            scenarioText.setText("Selecione o cenário");


            timePicker = (TimePicker) scrollChild.findViewById(R.id.time_picker);
            timePicker.setIs24HourView(true);
            // Starts at 0:01 so the initial value already passes the 0:00 check on save.
            timePicker.setCurrentHour(0);
            timePicker.setCurrentMinute(1);

            notifyCheck = (CheckBox) scrollLayout.findViewById(R.id.notificar);
            nameEdit = (EditText) scrollLayout.findViewById(R.id.nome_edit_text); // EditText do nome

            final DialogInterface.OnClickListener listener = this; // Listener para a pegar a resposta do ListenerDialog

            final Button alterar = (Button) scrollChild.findViewById(R.id.alterar); // Obtem referencia ao botao de alterar, responsavel por mostrar o ListViewDialog

            // Listener apos clique no botao alterar, evento onClicl chama a execucao do ListViewDialog
            alterar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Names are shown raw here; no nickname substitution as in the schedule
                    // editor.
                    String[] listItems = new String[scenarios.length()];

                    for(int i=0; i<listItems.length;i++)
                        try {
                            listItems[i] = scenarios.getString(i); // Obtem o nome do cenario
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    builder.setTitle("Cenários")
                            .setMultiChoiceItems(listItems,selectedScenarios, null) // Cria uma lista de multiplas items, sem listener, marcando os cenarios ja selecionados
                            .setPositiveButton("Ok", listener) // Coloca o listener para pegar a resposta do Listener
                            .setNegativeButton("Cancel", null); // Mensagem de cancelar e nao registrar listener para nagtiva pois nao interessa
                    builder.create().show();
                }
            });

            Button salvar = (Button) scrollChild.findViewById(R.id.salvarTimer);
            Button fechar = (Button) scrollChild.findViewById(R.id.fecharTimer);

            salvar.setOnClickListener(this);
            fechar.setOnClickListener(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return scrollLayout;
    }

    @Override
    public void onClick(View v) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new TimerFragment();

        switch (v.getId()) {
            case R.id.salvarTimer:

                if(screenConf.isDemonstrationMode()) {
                    Toast.makeText(getActivity(), "Não é possivel salvar em modo de demonstração", Toast.LENGTH_SHORT).show();
                    return;
                }

                String listaCenarios="";
                for(int i=0; i<selectedScenarios.length; i++)
                    if(selectedScenarios[i] == true){
                        if(!listaCenarios.equals(""))
                            listaCenarios = listaCenarios + ";"; // Colocando o simbolo ';' para separar os cenarios
                        listaCenarios = listaCenarios + scenarios.optString(i);
                    }
                // At least one scenario is required; the screen stays open.
                if(listaCenarios.equals("")) {
                    Toast.makeText(getActivity(), "Escolha um cenario", Toast.LENGTH_SHORT).show();
                    return;
                }


                // Sent as the number 1 or 0, unlike the schedule editor, which sends the strings
                // "1" and "0".
                int isChecked;
                if (notifyCheck.isChecked())
                    isChecked = 1;
                else isChecked = 0;

                // Tempo do timer, enviado em minutos
                int hora = timePicker.getCurrentHour();
                int minuto = timePicker.getCurrentMinute();

                // A zero duration is rejected and the screen stays open.
                if (hora == 0 && minuto == 0) {
                    Toast.makeText(getActivity(), "Tempo invalido", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Built fresh on each save; only these four keys are sent.
                JSONObject object = new JSONObject();

                try {
                    object.put("timer_nome", nameEdit.getText());
                    object.put("timer_cenario", listaCenarios);
                    // Duration in minutes: 1:30 gives 90. The 24-hour picker caps it at 23:59,
                    // which gives 1439.
                    object.put("timer_tempo", hora * 60 + minuto);
                    object.put("timer_notificar", isChecked);
                    // Framed as "[TIMER:" + JSON + "]". The central is chosen from the IP passed
                    // to newInstance.
                    String jsonString = "[TIMER:" + object.toString() + "]";
                    ((ScreenConf) getActivity().getApplication()).sendToMelbeVelSocketCentral(jsonString, ((ScreenConf) getActivity().getApplication()).getCentralNumber(getArguments().getString(IP_EXTRA)) , true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Returns to a fresh TimerFragment even if building the JSON failed.
                transaction.replace(R.id.linear_fragment, fragment);
                transaction.commit();
                break;

            case R.id.fecharTimer:
                transaction.replace(R.id.linear_fragment, fragment);
                transaction.commit();
                break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Runs only on Ok and overwrites selectedScenarios from the ListView's checked positions;
        // absent positions read as false.
        SparseBooleanArray sba = ((AlertDialog) dialog).getListView().getCheckedItemPositions();
        int count = 0;
        String cenario="";
        // Verifica outros cenarios selecionados e atualiza o valor do cenariosSelecionados
        for(int i=0; i<selectedScenarios.length; i++){
            selectedScenarios[i] = sba.get(i);
            if(selectedScenarios[i]) {
                    count++;
                try {
                    cenario = scenarios.getString(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (count == 0)
            scenarioText.setText("Selecione o cenário");
        if (count == 1)
            scenarioText.setText("Cenário " + cenario + " Selecionado");
        if (count > 1)
            scenarioText.setText(count + " Cenários Selecionados");
    }
}
