package com.melbevel.init;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.melbevel.msatoapp.AgendamentoFragment;
import com.melbevel.utils.ScreenConf;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment para editar um agendamento e envia-lo para a central.
 */
public class EditScheduleFragment extends Fragment implements View.OnClickListener, DialogInterface.OnClickListener{
    /**
     * Argument keys; newInstance and onCreateView must use the same strings.
     */
    private static final String JSON_EXTRA = "jsonInformation";
    private static final String JSON_CENARIOS = "cenariosInformation";
    private static final String JSON_APELIDOS = "apelidosInformation";

    TimePicker timePicker;
    TextView scenarioText;
    JSONArray scenarios;
    JSONObject nicknames;
    boolean[] selectedScenarios; // Lista de bits dos cenarios, determinando quais cenarios estao selecionados
    LinearLayout linearLayout;
    ImageButton[] dayButtons;
    EditText nameEdit;
    CheckBox notifyCheck;
    JSONObject scheduleObject; // Objeto que sera enviado para o servidor;
    String scheduleJsonArg; // recebe o JSON do agendamento a ser editado
    ScreenConf screenConf;

    public EditScheduleFragment() {

    }

    /**
     * Without apelidos, nicknames stays null and individual scenarios are listed without nickname
     * substitution.
     */
    public static EditScheduleFragment newInstance(String leJSON, String cenarios) {
        EditScheduleFragment fragment = new EditScheduleFragment();
        Bundle args = new Bundle();
        args.putString(JSON_EXTRA, leJSON);
        args.putString(JSON_CENARIOS, cenarios);
        fragment.setArguments(args);
        return fragment;
    }

    public static EditScheduleFragment newInstance(String jsonAgenda, String cenarios, String apelidos) {
        EditScheduleFragment fragment = new EditScheduleFragment();
        Bundle args = new Bundle();
        args.putString(JSON_EXTRA, jsonAgenda);
        args.putString(JSON_CENARIOS, cenarios);
        args.putString(JSON_APELIDOS, apelidos);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollLayout = (ScrollView) inflater.inflate(R.layout.fragment_edit_schedule, null); // Main ScrollView de todo o layout
        String name; // String utilizada para pegar o nome dos outros JSONs

        dayButtons = new ImageButton[7]; // Buttons de dias da semana
        screenConf = (ScreenConf) this.getActivity().getApplication();
        LinearLayout scrollChild = (LinearLayout) scrollLayout.getChildAt(0); // Scroll child, aonde comeca o inferior

        timePicker = (TimePicker) scrollChild.findViewById(R.id.time_picker);

        // Any failure to read the nickname map, including the NullPointerException path, leaves
        // nicknames null, and the dialog then skips renaming.
        try {
            nicknames = new JSONObject(this.getArguments().getString(JSON_APELIDOS));
        }catch(JSONException | NullPointerException exc){
            nicknames = null;
        }

        // Tratamento do agendamento
        scheduleJsonArg  = this.getArguments().getString(JSON_EXTRA);
            // If the scenario list or the schedule JSON fails to parse, the rest of the setup is
            // skipped and the view is returned with no save or close listeners attached.
            try { // Tratamento da lista de cenarios
                String[] scenariosNames;
                scenarios = new JSONArray(this.getArguments().getString(JSON_CENARIOS)); // Le a lista de cenarios recebido da mainFragment
                // Index-aligned with scenarios: selectedScenarios[j] is the state of scenarios[j],
                // and the same array is handed to the dialog as its checked items.
                selectedScenarios = new boolean[scenarios.length()]; // Lista de Bits da lista de cenarios (selecionado ou nao selecionado)

                // This object is edited in place and sent on save, so keys the form does not
                // touch, such as agend_ip, go out unchanged.
                scheduleObject = new JSONObject(scheduleJsonArg); // Transforma o texto do JSON em um jsonObject

                String hora; // Hora do agendamento a ser alterado
                String minuto; // Minuto do agendamento a ser alterado

                try {
                    // Verificacao da hora, no formato HH:MM:SS
                    String horaMinuto = scheduleObject.getString("agend_time");
                    // Needs two colons: "12:30:00" gives hora "12" and minuto "30". With a single
                    // colon lastIndexOf equals indexOf, and substring throws
                    // StringIndexOutOfBoundsException, which the JSONException catch does not
                    // handle.
                    hora = horaMinuto.substring(0,horaMinuto.indexOf(':'));
                    minuto = horaMinuto.substring(horaMinuto.indexOf(':') + 1, horaMinuto.lastIndexOf(':'));
                } catch (JSONException e) {
                    // Se der algum problema ao ler a hora do agendamento atual, selcionar hora correspondente a agora, agendamento atual
                    Calendar c = Calendar.getInstance();
                    int h = c.get(Calendar.HOUR_OF_DAY);
                    int m = c.get(Calendar.MINUTE);
                    hora = String.valueOf(h);
                    minuto = String.valueOf(m);
                }

                // A non-numeric hour or minute throws NumberFormatException here, outside any
                // matching catch.
                timePicker.setCurrentHour(Integer.parseInt(hora));
                timePicker.setCurrentMinute(Integer.parseInt(minuto));

                LinearLayout repeticaoLayout = (LinearLayout) scrollChild.findViewById(R.id.repeticao_layout); // Layout onde estao os dias da semana
                // Parte que le os dias da semana em que o agendamento se repete e seta como verdadeiro os buttons correspondentes
                for (int i = 0; i < 7; i++) {
                    // Button i is the i-th child of button_layout, so the child order must match
                    // the bit order written on save.
                    dayButtons[i] = (ImageButton) ((LinearLayout) repeticaoLayout.findViewById(R.id.button_layout)).getChildAt(i);  // Obtem referencia para o dia da semana
                    try {
                        // Bit i marks day i: agend_diasemana 5 (binary 101) selects buttons 0 and
                        // 2. getInt also accepts the numeric string form that save writes.
                        if((scheduleObject.getInt("agend_diasemana") & (1 << i)) != 0) // bit i diferente de 0 caso o agendamento se repita nesse dia
                            dayButtons[i].setSelected(true); // seta o dia como selecionado
                    } catch (JSONException e) {
                        // A missing or non-numeric agend_diasemana leaves every day unselected.
                        Log.d("DEBUG", "EXCEPTION");
                    }

                    dayButtons[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d("DEBUG", "CLICK");
                            ((ImageButton) v).setSelected(!v.isSelected()); // Inverte a selecao do dia
                        }
                    });
                }

                nameEdit = (EditText) scrollChild.findViewById(R.id.nome_edit_text); // EditText do nome
                try { // Bloco de ler nome do JSON e setar no nameEdit
                    name = scheduleObject.getString("agend_nome"); // Obtem o nome do agendamento
                    nameEdit.setText(name); // Coloca o nome na caixa de editText
                } catch (JSONException e) {
                    // Caso ocorra erro ao passar o nome do agendamento para o Edit Text
                }

                // Bloco de tratamento dos cenarios
                scenarioText = (TextView) scrollChild.findViewById(R.id.cenario_spinner);
                // Stored scenarios are ';'-separated, the same format onClick joins them in.
                scenariosNames = scheduleObject.optString("agend_cenario").split("\\;"); // Divide o nome do cenario onde existe o simbolo ';'
                int count=0;
                // Duplicate names in either list are counted once per match, so count can exceed
                // the number of distinct scenarios.
                for(int j=0; j<scenarios.length(); j++) // Procurar todos os cenarios, para saber qual deles esta na lista de scenarios para colocar na ListView
                    for (int k = 0; k < scenariosNames.length; k++)
                        if (scenarios.getString(j).equals(scenariosNames[k])) {
                            selectedScenarios[j] = true;
                            count++;
                        }
                if (count == 0)
                    scenarioText.setText("Selecione o cenário");
                if (count == 1)
                    scenarioText.setText("Cenário " + scenariosNames[0] + " Selecionado");
                if (count > 1)
                    scenarioText.setText(scenariosNames.length+ " Cenários Selecionados");

                // Captured here because inside the anonymous listener below, this refers to the
                // View.OnClickListener, not the fragment.
                final DialogInterface.OnClickListener listener = this; // Listener para a pegar a resposta do ListenerDialog

                final Button alterar = (Button) scrollChild.findViewById(R.id.alterar); // Obtem referencia ao botao de alterar, responsavel por mostrar o ListViewDialog

                // Listener apos clique no botao alterar, evento onClicl chama a execucao do ListViewDialog
                alterar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        // Rebuilt on every click from scenarios, so display names never replace
                        // the raw names used on save.
                        final String[] listItems = new String[scenarios.length()];

                        for(int i=0; i<listItems.length;i++)
                            try {
                                String cenarioName = scenarios.getString(i); // Obtem o nome do cenario
                                if (cenarioName.startsWith("individual.")) {
                                    // Cenarios individuais: troca o nome do dispositivo pelo apelido, quando existir
                                    listItems[i] = cenarioName.substring(cenarioName.indexOf('.', "individual.".length()) + 1, cenarioName.length());

                                    if (nicknames != null) {
                                        if (listItems[i].startsWith("DIMMER")) {
                                            // Runs of non-digits become one space, and token [2]
                                            // is taken. Because of the leading space, token [0] is
                                            // empty: "DIMMER_1_4-ON" becomes " 1 4 ", giving 4 and
                                            // the key "dm4".
                                            int dimmerNumber = Integer.parseInt(listItems[i].replaceAll("[^0-9]+", " ").split(" ")[2]);
                                            // The suffix starts at the last '-' of the full name
                                            // and includes it. A missing nickname key throws
                                            // JSONException before the assignment, so the stripped
                                            // name stays and the later prefix checks are skipped.
                                            listItems[i] = nicknames.getString("dm" + dimmerNumber) + " " + cenarioName.substring(cenarioName.lastIndexOf('-'));
                                        }
                                        if (listItems[i].startsWith("RELAY")) {
                                            int relayNumber = Integer.parseInt(listItems[i].replaceAll("[^0-9]+", " ").split(" ")[2]);
                                            listItems[i] = nicknames.getString("rl" + relayNumber) + " " + cenarioName.substring(cenarioName.lastIndexOf('-'));
                                        }
                                        if (listItems[i].startsWith("MEGA")) {
                                            int megaNumber = Integer.parseInt(listItems[i].replaceAll("[^0-9]+", " ").split(" ")[2]);
                                            listItems[i] = nicknames.getString("mg" + megaNumber) + " " + cenarioName.substring(cenarioName.lastIndexOf('-'));
                                        }
                                        if (listItems[i].startsWith("RGB")) {
                                            int rgbNumber = Integer.parseInt(listItems[i].replaceAll("[^0-9]+", " ").split(" ")[2]);
                                            listItems[i] = nicknames.getString("rg" + rgbNumber) + " " + cenarioName.substring(cenarioName.lastIndexOf('-'));
                                        }
                                    }
                                } else listItems[i] = cenarioName;

                            } catch (JSONException | ArrayIndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }

                        builder.setTitle("Cenários")
                                .setMultiChoiceItems(listItems,selectedScenarios, null) // Cria uma lista de multiplas items, sem listener, marcando os cenarios ja selecionados
                                .setPositiveButton("Ok", listener) // Coloca o listener para pegar a resposta do Listener
                                .setNegativeButton("Cancel", null); // Mensagem de cancelar e nao registrar listener para nagtiva pois nao interessa
                        builder.create().show();
                    }
                });

                LinearLayout notificarCheckLayout = (LinearLayout) scrollChild.findViewById(R.id.notificar_check_layout);
                notifyCheck = (CheckBox) notificarCheckLayout.findViewById(R.id.notificar);

                try { // Bloco de tratamento de colocar checked o checkNotify
                    // Only the exact string "1" counts as checked; any other value leaves the box
                    // unchecked.
                    boolean isCheck = scheduleObject.getString("agend_notificar").equals("1"); // Pega a informacao do JSON
                    if(isCheck)
                        notifyCheck.setChecked(true);
                    else notifyCheck.setChecked(false);
                } catch (JSONException e) { // Caso algo de errado, por default aparece desligado
                    notifyCheck.setChecked(false);
                }

                // Altera o atributo do objeto para o agendamento
                notifyCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { // Listener de CheckNotify
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            if(notifyCheck.isChecked()) // Verifica se ele esta marcado
                                scheduleObject.put("agend_notificar","1"); // Seta 1
                            else scheduleObject.put("agend_notificar","0"); // Seta o valor 0;
                        } catch (JSONException e) {
                        }
                    }
                });

                LinearLayout salvarFecharLayout = (LinearLayout) scrollChild.findViewById(R.id.salvar_fechar_layout);
                Button salvar = (Button) scrollChild.findViewById(R.id.salvarSchedule);
                Button fechar = (Button) scrollChild.findViewById(R.id.fecharSchedule);

                salvar.setOnClickListener(this);
                fechar.setOnClickListener(this);
            } catch (JSONException e) {
            }
        return scrollLayout;
    }

    @Override
    public void onClick(View v) {

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new AgendamentoFragment();

        switch (v.getId()) {
            case R.id.salvarSchedule:
                if(screenConf.isDemonstrationMode()) { // centinela caso esteja em DEMO
                    Toast.makeText(getActivity(), "Não é possivel salvar em modo de demonstração", Toast.LENGTH_SHORT).show();
                    return;
                }


                String isChecked;
                String listaCenarios="";
                if (notifyCheck.isChecked())
                    isChecked = "1";
                else isChecked = "0";

                for(int i=0; i<selectedScenarios.length; i++)
                    if(selectedScenarios[i] == true){
                        if(!listaCenarios.equals(""))
                            listaCenarios = listaCenarios + ";"; // Colocando o simbolo ';' para separar os cenarios
                        listaCenarios = listaCenarios + scenarios.optString(i);
                    }
                // A ';' means more than one scenario was joined; only then is the central's
                // version checked.
                if(listaCenarios.indexOf(';')!=-1) { // Tratamento para identificar cenarios duplos
                    try {
                        // The version string must parse as an integer, or NumberFormatException
                        // escapes. At or below 103 the save is refused and the screen stays open.
                        if(Integer.parseInt(screenConf.getVersion(this.getActivity(), screenConf.getCentralNumber(scheduleObject.getString("agend_ip")))) <= 103) {// codigo de versao de cenarios duplos
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setCancelable(true);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.setMessage("A versão da sua central está desatualizada! Por favor, vá em configurações e realize a atualização");
                            builder.create().show();
                            return;
                        }
                    } catch (JSONException e) { // Nao notificar ao usuario
                        // A schedule without agend_ip aborts the save silently and stays on this
                        // screen.
                        return;
                    }
                }
                // At least one scenario is required; the screen stays open.
                if(listaCenarios.equals("")){
                    Toast.makeText(getActivity(), "Escolha um cenario", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Tratamento para salvar hora e minuto em formatos no padrao HH:MM:SS
                int hora = timePicker.getCurrentHour();
                int minuto = timePicker.getCurrentMinute();
                String hoursString = "", time = "";
                if(hora<=9)
                    hoursString = "0"+hora;
                else hoursString = ""+hora;

                if (minuto <= 9)
                    time = hoursString+":0"+minuto+":00";
                else time = hoursString+":"+minuto+":00";

                // Inverse of the read in onCreateView: buttons 0 and 2 selected give 5, stored as
                // the string "5".
                int diasSemana=0;
                for (int i=0; i<dayButtons.length; i++)
                    if (dayButtons[i].isSelected())
                        diasSemana = diasSemana | (1 <<i);

                try {
                    scheduleObject.put("agend_time", time);
                    scheduleObject.put("agend_nome",nameEdit.getText());
                    scheduleObject.put("agend_cenario",listaCenarios.toString());
                    scheduleObject.put("agend_diasemana",""+diasSemana);
                    scheduleObject.put("agend_notificar", isChecked);

                    // Envio a string do JSON para a central
                    ((ScreenConf) getActivity().getApplication()).sendToMelbeVelSocketCentral("[SCHEDULE:" + scheduleObject.toString() + "]", ((ScreenConf) getActivity().getApplication()).getCentralNumber(scheduleObject.getString("agend_ip")) , true);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Returns to a fresh AgendamentoFragment after sending, even if a put threw above.
                transaction.replace(R.id.linear_fragment, fragment);
                transaction.commit();
                break;

            case R.id.fecharSchedule:
                transaction.replace(R.id.linear_fragment, fragment);
                transaction.commit();
                break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button has this listener, so it runs only on Ok. Positions the
        // ListView does not report read as false.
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
