/*
 * Feeds a navigation drawer RecyclerView whose rows are one header, a fixed list of top entries
 * and, while the "Configurar" entry is expanded, a grey list of settings entries below them.
 * Positions map to data by offset: position 0 is the header, positions 1 to titulo.length read
 * titulo and imagem at position-1, and later positions read childOne at
 * position-(titulo.length+1). getItemViewType picks one of four layouts from that mapping. The
 * expandable row's own click handler flips the shared expanded flag, which getItemCount reads to
 * add or drop the settings rows, while every other non-header row reports clicks to the listener
 * passed in.
 */
package com.melbevel.msatoapp;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbevel.init.R;
import com.melbevel.utils.transitions.DrawerExpandTransition;

class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.DrawerViewHolder> {

    /**
     * Top entry titles, kept index-parallel with imagem; the constructor picks six or seven
     * entries depending on NFC.
     */
    String[] titulo;
    /**
     * Settings entries shown under "Configurar"; the constructor drops "Wifi" and "Admin", leaving
     * nine.
     */
    String[] childOne = {"Sincronizar","Adicionar MSHub","Baixar Imagens","Detectar inatividade","Vibrar","Atualizar Central","Wifi","Admin","Sobre","Politica de Privacidade","Logout"};
    int[] imagem;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_DEFAULT_ITEM = 1;
    private static final int TYPE_EXPANDABLE_ITEM = 2;
    private static final int TYPE_CHECKBOX_ITEM = 3;

    View.OnClickListener clicker;
    /**
     * True while the settings rows are shown; flipped by the expandable row's click handler and
     * read by getItemCount.
     */
    private boolean expanded;
    /**
     * Index of "Configurar" inside titulo, found by the constructor: 6 with NFC on, 5 without, or
     * titulo.length if the title were absent.
     */
    private int configPosition;
    RecyclerView drawerList;
    Activity cont;

    DrawerAdapter(Activity cont, RecyclerView drawerList, View.OnClickListener clicker) {

        this.clicker = clicker;
        expanded = false;
        this.drawerList = drawerList;
        NfcManager nm = (NfcManager) cont.getSystemService(Context.NFC_SERVICE);
        NfcAdapter nfcAdapter = nm.getDefaultAdapter();
        // The "NFC" entry and its icon are added only when the device has an NFC adapter and it is
        // switched on at construction time; later changes to the NFC setting are not seen by this
        // adapter.
        if(nfcAdapter != null && nfcAdapter.isEnabled()) {
            String[] titulo2 = {"Cenários","Agendamentos","Temporizador","NFC","Sensores","Atuadores","Configurar"};
            titulo = titulo2;
            int[] imagem2 = {R.drawable.claquete,R.drawable.calendar,R.drawable.clock,R.drawable.nfc_tag,R.drawable.termometer,R.drawable.plug, R.drawable.wrench};
            imagem = imagem2;
        } else {
            String[] titulo2 = {"Cenários","Agendamentos","Temporizador","Sensores","Atuadores","Configurar"};
            titulo = titulo2;
            int[] imagem2 = {R.drawable.claquete,R.drawable.calendar,R.drawable.clock,R.drawable.termometer,R.drawable.plug, R.drawable.wrench};
            imagem = imagem2;
        }

        // offset counts the entries skipped so far so that kept entries close the gap, e.g.
        // "Sobre" at index 8 lands at 8-2=6. The new array is sized for exactly two removals, so
        // this relies on "Wifi" and "Admin" each appearing once in childOne.
        int offset = 0;
        String[] tempList = new String[childOne.length-2];
        for(int i=0; i< childOne.length; i++) {
            if(!childOne[i].equals("Wifi") && !childOne[i].equals("Admin")) {
                tempList[i-offset] = childOne[i];
            } else {
                offset++;
            }
        }
        childOne = tempList;

        this.cont = cont;
        configPosition = 0;
        // The break leaves configPosition at the first matching index.
        for(; configPosition < titulo.length; configPosition++) {
            if(titulo[configPosition].equals("Configurar"))
                break;
        }
    }


    public static class DrawerViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ImageView icon, collapseIcon;
        CheckBox checkBox;


        /**
         * The header layout has no bound views, so its holder keeps every field null; checkBox is
         * looked up only for checkbox rows and collapseIcon only for expandable rows, so code
         * touching them must know the view type first.
         */
        public DrawerViewHolder(View drawerView, int viewType) {
            super(drawerView);
            if (viewType != TYPE_HEADER) {
                icon = (ImageView) drawerView.findViewById(R.id.icon);
                name = (TextView) drawerView.findViewById(R.id.Title);
                if (viewType == TYPE_CHECKBOX_ITEM)
                    checkBox = (CheckBox) drawerView.findViewById(R.id.drawer_checkbox);

                if(viewType == TYPE_EXPANDABLE_ITEM)
                    collapseIcon = (ImageView) drawerView.findViewById(R.id.drawer_expandle_icon);

            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }

        // Example without NFC (six titles): position 6 reads titulo[5], "Configurar", and is
        // expandable; position 10 gives child index 3, "Detectar inatividade", and position 11
        // gives "Vibrar", both checkbox rows; every other row falls to the default type.
        if(position <= titulo.length) {

            if(titulo[position-1].equals("Configurar"))
                return TYPE_EXPANDABLE_ITEM;

        } else {
            int childPosition = position - (titulo.length+1);
            if(childOne[childPosition].equals("Vibrar") || childOne[childPosition].equals("Detectar inatividade"))
                return TYPE_CHECKBOX_ITEM;

        }
        return TYPE_DEFAULT_ITEM;
    }



    @Override
    public DrawerViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View v;
        if(viewType == TYPE_HEADER) {
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.drawer_header, viewGroup, false);
            return new DrawerViewHolder(v, viewType);
        }
        else {
            switch(viewType) {
                case TYPE_EXPANDABLE_ITEM:
                    v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.drawer_expandable_item, viewGroup, false);
                    break;
                case TYPE_CHECKBOX_ITEM:
                    v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.drawer_checkbox_item, viewGroup, false);
                    break;
                default:
                    v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.drawerlayout, viewGroup, false);
                    break;
            }

            DrawerViewHolder pvh = new DrawerViewHolder(v, viewType);

            //set onclick listener for expandable item
            if (viewType == TYPE_EXPANDABLE_ITEM) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        expanded = !expanded;

                        // Transitions need API 21; older devices still toggle the list, just
                        // without the animated bounds change.
                        if (Build.VERSION.SDK_INT >= 21) {
                            Transition changeBounds = new DrawerExpandTransition(Gravity.TOP);

                            Log.d("DEBUG", "This have "+drawerList.getChildCount());

                            // Each child currently attached to the list is passed to removeTarget
                            // before the transition starts.
                            for (int i=0; i < drawerList.getChildCount(); i++)
                                changeBounds.removeTarget(drawerList.getChildAt(i));
                            // Clicks on the list are switched off while the rows animate and back
                            // on at the end, then the list scrolls to its last row so newly shown
                            // settings come into view.
                            changeBounds.addListener(new Transition.TransitionListener() {
                                @Override
                                public void onTransitionStart(Transition transition) {
                                    drawerList.setClickable(false);
                                }

                                @Override
                                public void onTransitionEnd(Transition transition) {
                                    drawerList.setClickable(true);
                                    drawerList.smoothScrollToPosition(getItemCount()-1);
                                }

                                @Override
                                public void onTransitionCancel(Transition transition) {

                                }

                                @Override
                                public void onTransitionPause(Transition transition) {

                                }

                                @Override
                                public void onTransitionResume(Transition transition) {

                                }
                            });
                            // beginDelayedTransition must run before notifyDataSetChanged so the
                            // layout change that follows is the one animated.
                            TransitionManager.beginDelayedTransition(drawerList, changeBounds);
                        }
                        // Rebinds every row so getItemCount's new size, with or without the
                        // settings rows, takes effect.
                        DrawerAdapter.this.notifyDataSetChanged();
                        ImageView collapseIcon = (ImageView) v.findViewById(R.id.drawer_expandle_icon);
                        // Turns the arrow 180 degrees from its current angle, so each click flips
                        // it between the collapsed and expanded pose.
                        ObjectAnimator rotate = ObjectAnimator.ofFloat(collapseIcon, "rotation", collapseIcon.getRotation()+180);
                        rotate.start();

                    }
                });
            }
            else
                v.setOnClickListener(clicker);

            return pvh;
        }

    }

    @Override
    public void onBindViewHolder(DrawerViewHolder viewHolder, int position) {
        if (position != 0) {
            // Holders are recycled between rows, so each branch sets icon visibility and
            // background again rather than relying on the inflated defaults.
            if (position >= titulo.length+1) {
                viewHolder.name.setText(childOne[position-(titulo.length+1)]);

                // INVISIBLE rather than GONE keeps the icon's space in the row while hiding it.
                viewHolder.icon.setVisibility(View.INVISIBLE);
                viewHolder.icon.setImageResource(imagem[0]);
                viewHolder.itemView.setBackgroundColor(Color.argb(255, 200, 200, 200));

                // Checkbox rows show the stored value from the private "generalPrefs" file,
                // defaulting to checked when the key has never been written; nothing here writes
                // it back.
                if(childOne[position - (titulo.length+1)].equals("Vibrar")) {
                    SharedPreferences generalPrefs = cont.getSharedPreferences("generalPrefs", Context.MODE_PRIVATE);
                    viewHolder.checkBox.setChecked(generalPrefs.getBoolean("vibratePref", true));
                }
                if(childOne[position - (titulo.length+1)].equals("Detectar inatividade")) {
                    SharedPreferences generalPrefs = cont.getSharedPreferences("generalPrefs", Context.MODE_PRIVATE);
                    viewHolder.checkBox.setChecked(generalPrefs.getBoolean("DetectIdle", true));
                }

            } else {

                // Top rows are given the view id R.id.row_id and a white background, the reverse
                // of the grey settings rows.
                viewHolder.itemView.setId(R.id.row_id);
                viewHolder.name.setText(titulo[position-1]);
                viewHolder.icon.setImageResource(imagem[position-1]);

                viewHolder.icon.setVisibility(View.VISIBLE);
                viewHolder.itemView.setBackgroundColor(Color.argb(255, 255, 255, 255));
            }
        }
    }

    @Override
    public int getItemCount() {
        // Example: without NFC the list has 7 rows collapsed (header plus six titles) and 16
        // expanded (plus nine settings).
        if (expanded)
            return titulo.length+1+childOne.length;
        return titulo.length+1;
    }
}
