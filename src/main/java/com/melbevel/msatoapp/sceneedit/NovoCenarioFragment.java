package com.melbevel.msatoapp.sceneedit;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.melbevel.init.R;
import com.melbevel.msatoapp.NewsFragment;
import com.melbevel.utils.ScreenConf;

/**
 * Screen for naming a new scene, opening the dimmer, relay and RGB editors, and saving. The
 * scene's commands live in SceneCommandUtility instances, one per server IP.
 */
public class NovoCenarioFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    /**
     * The framework recreates fragments through this no-argument constructor, so any setup must go
     * through the arguments Bundle.
     */
    public NovoCenarioFragment() {
    }

    /**
     * The values are stored in the arguments so they survive the fragment being recreated.
     */
    public static NovoCenarioFragment newInstance(String param1, String param2) {
        NovoCenarioFragment fragment = new NovoCenarioFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are null when the fragment is built with the constructor directly; the fields
        // then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View inflated_view =  inflater.inflate(R.layout.fragment_novo_cenario, container, false);

        //OnClick listener to the open dimmer fragment
        ImageButton dimmer_bt = (ImageButton) inflated_view.findViewById(R.id.novo_cenario_dimmer_bt);
        dimmer_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadDimmer();
            }
        });

        //OnClick listener to the relay fragment
        ImageButton relay_bt = (ImageButton) inflated_view.findViewById(R.id.novo_cenario_relay_bt);
        relay_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadRelay();
            }
        });

        //OnClick listener to the RGB fragments
        ImageButton rgb_bt = (ImageButton) inflated_view.findViewById(R.id.novo_cenario_rgb_bt);
        rgb_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadRGB();
            }
        });
        //OnClick listener to the IR control fragment
        ImageButton ir_bt = (ImageButton) inflated_view.findViewById(R.id.novo_cenario_ir_bt);
        ir_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadIR();
            }
        });

        //Creates listener to save the scene and perform the request to the respective server
        Button save_button = (Button) inflated_view.findViewById(R.id.fragment_novo_cenario_save_button);
        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // True only means the request was queued. The reply comes later, so clearing and
                // leaving the screen happen before the server answers.
                if(sendNewSceneCommand()) {
                    SceneCommandUtility.getSharedInstance(
                            ((ScreenConf) getActivity().getApplication()).getServerip(0))
                            .clear();

                    FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
                    t.replace(R.id.linear_fragment, new NewsFragment());
                    t.commit();
                }
            }
        });

        //Create listener and set text to the scene name EditText
        final EditText editText = ((EditText) inflated_view.findViewById(R.id.fragment_novo_cenario_name_edittxt));
        // The scene name is kept on server 0's instance, so returning from an editor shows the
        // name typed earlier.
        editText.setText(SceneCommandUtility.getSharedInstance(
                ((ScreenConf) getActivity().getApplication()).getServerip(0))
                .getSceneName());
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // The name is stored only when the field loses focus. Saving reads the EditText
                // directly, so it does not depend on this.
                if(!b) {
                    SceneCommandUtility.getSharedInstance(
                            ((ScreenConf) getActivity().getApplication()).getServerip(0))
                            .setSceneName(editText.getText().toString());
                }
            }
        });

        return inflated_view;
    }

    //Called when the dimmer button is clicked
    private void loadDimmer() {

        //Get the number of available centrals on the network
        int number_of_centrals = ((ScreenConf) getActivity().getApplication()).getCentrais();

        //Replace the active fragment with the sliders for managing the dimmers
        FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
        // The fragment is replaced without being added to the back stack.
        t.replace(R.id.linear_fragment,CenarioDimmerSliderFragment.newInstance(number_of_centrals));
        t.commit();
    }

    //Called when relay button is clicked
    private void loadRelay() {

        //Get the number of available centrals on the network
        int number_of_centrals = ((ScreenConf) getActivity().getApplication()).getCentrais();

        //Replace the active fragment with the sliders for managing the relays
        FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
        t.replace(R.id.linear_fragment, CenarioRelaySliderFragment.newInstance(number_of_centrals));
        t.commit();
    }

    //Called when the RGB button is clicked
    private void loadRGB() {

        //Get the number of available centrals on the network
        int number_of_centrals = ((ScreenConf) getActivity().getApplication()).getCentrais();

        //Replace the active fragment with the sliders for managing the RGBs
        FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
        t.replace(R.id.linear_fragment, CenarioRGBSliderFragment.newInstance(number_of_centrals));
        t.commit();
    }

    //Called when the IR button is clicked
    private void loadIR() {

    }

    //Sends the new scene and all its parameters to the server
    private boolean sendNewSceneCommand() {
        final EditText editText = (EditText) getView().findViewById(R.id.fragment_novo_cenario_name_edittxt);

        //Checks if theres a name for the new scene,
        //if not, there will be be a dialog informing the user
        if(editText.getText().toString().equals("")) {
            // Only an empty name is rejected; a name of just spaces passes.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Problema:")
                    .setMessage("O nome da cena não pode estar em branco")
                    .setPositiveButton("Entendido", null);

            builder.create().show();

            return false;
        }else {
            // ip stays empty when no server has any command. Only a strictly larger count replaces
            // it, so on a tie the earlier server wins.
            String ip = "";
            int command_number = 0;

            String sceneCommands = "";

            String[] servers = ((ScreenConf) getActivity().getApplication()).getServersip();
            //Search for what server has the more commands, so the request is sent to that one
            //and join all the scenes's commands, to be sent as a single request
            for (String serverIp : servers) {
                // The list stops at the first null slot; servers after it are neither compared nor
                // included.
                if (serverIp == null) {
                    break;
                }
                int n = SceneCommandUtility.getSharedInstance(serverIp).getCommandCount();
                if (n > command_number) {
                    ip = serverIp;
                    command_number = n;
                }

                // Every server's commands are appended in array order, including servers with
                // none.
                sceneCommands += SceneCommandUtility.getSharedInstance(serverIp);
            }

            //Escape the scene name so it stays a valid JSON string
            String sceneName = editText.getText().toString().replace("\\", "\\\\").replace("\"", "\\\"");
            // The joined commands go between quotes unescaped, so they must contain no double
            // quotes or backslashes for the body to stay valid JSON. Example: name Sala gives
            // {"name":"Sala.cen","command":"..."}.
            // The anonymous request's getBody needs a final reference.
            final String requestBody = "{\"name\":\"" + sceneName + ".cen\",\"command\":\"" + sceneCommands + "\"}";

            // A new request queue is created on every save.
            RequestQueue queue = Volley.newRequestQueue(getActivity());
            String url = "http://" + ip + "/ws-cenas.php";

            // The Activity is captured now because this fragment is replaced right after queuing.
            // getActivity() may be null by the time the reply arrives.
            final Context context = getActivity();

            // PUT with a custom body; StringRequest sends no body unless getBody is overridden.
            StringRequest sr = new StringRequest(Request.Method.PUT, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Toast.makeText(context, "Cenário salvo com sucesso!", Toast.LENGTH_SHORT).show();
                    Log.d("NovoCenarioFrag", "Salvo: " + response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Toast.makeText(context, "Problema ao salvar cenário. O dispositivos encontrasse ligado à internet?", Toast.LENGTH_SHORT).show();
                    Log.e("NovoCenarioFrag", "erro: " + volleyError.getMessage());
                }
            }) {
                @Override
                public byte[] getBody() throws AuthFailureError {
                    // The default charset is used for the bytes, which on Android is UTF-8.
                    return requestBody.getBytes();
                }
            };

            queue.add(sr);

            return true;
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
