/*
 * Adapter that shows each alertasModerno as a card in a RecyclerView, copying the folio, agency,
 * route, group, alerted variable, amount, date, seen status and day into text views. Each card's
 * answer button reports its position to the single listener set through setOnItemClickListener.
 */
package com.example.ventasconsolapp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

public class modernoAdapter extends RecyclerView.Adapter<modernoAdapter.ModernoViewHolder>{

    private Context mCtx;
    private List<alertasModerno> modernoList;
    /**
     * Each view holder captures this value when it is created, so the listener has to be set
     * before cards are laid out; holders built earlier keep the old value, possibly null.
     */
    private modernoAdapter.OnItemClickListener mListener;

    public modernoAdapter(Context mCtx, List<alertasModerno> modernoList) {
        this.mCtx = mCtx;
        this.modernoList = modernoList;
    }
    public interface OnItemClickListener{
        void btnContestarClick(int position);
    }
    public void setOnItemClickListener(modernoAdapter.OnItemClickListener listener){
        mListener=listener;
    }

    @Override
    public ModernoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the root view's layout params from the XML are not
        // resolved against the RecyclerView.
        View view= LayoutInflater.from(mCtx).inflate(R.layout.card_moderno_lyt,null);
        return new ModernoViewHolder(view,mListener);
    }
    @Override
    public void onBindViewHolder(ModernoViewHolder holder, int position) {

        // Reads the list passed to the constructor directly, so any change to it shows only after
        // the adapter is notified.
        alertasModerno alerta=modernoList.get(position);

        holder.Txtfolio.setText(alerta.getFolio());
        holder.Txtceve.setText(alerta.getCeve());
        holder.Txtruta.setText(alerta.getRuta());
        holder.Txtgrupo.setText(alerta.getGrupo());
        holder.TxtvariableAlertada.setText(alerta.getVariableAlertada());
        holder.TxtvariableMonto.setText(alerta.getVariableAlertadaNum());
        holder.TxtFecha.setText(alerta.getFecha());
        holder.Txtvisto.setText(alerta.getVisto());
        holder.Txtdia.setText(alerta.getDia());

    }

    @Override
    public int getItemCount() {
        return modernoList.size();
    }

    class ModernoViewHolder extends RecyclerView.ViewHolder{
        TextView Txtfolio,Txtceve,Txtruta,Txtgrupo,TxtvariableAlertada,TxtvariableMonto,TxtFecha,Txtvisto,Txtdia;
        Button btnContestar;

        public ModernoViewHolder(View itemView, final modernoAdapter.OnItemClickListener listener){
            super(itemView);

            Txtfolio=itemView.findViewById(R.id.folio_moderno);
            Txtceve=itemView.findViewById(R.id.card_ceve_moderno);
            Txtruta=itemView.findViewById(R.id.card_ruta_moderno);
            Txtgrupo=itemView.findViewById(R.id.card_grupo_moderno);
            TxtvariableAlertada=itemView.findViewById(R.id.card_variable_moderno);
            TxtvariableMonto=itemView.findViewById(R.id.card_variableMonto_moderno);
            TxtFecha=itemView.findViewById(R.id.card_fecha_moderno);
            btnContestar=itemView.findViewById(R.id.contestar_moderno);
            Txtvisto=itemView.findViewById(R.id.card_visto_moderno);
            Txtdia=itemView.findViewById(R.id.card_dia_moderno);

            btnContestar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener!=null){
                        // A holder that is not currently bound to an item reports NO_POSITION;
                        // clicks in that state are dropped rather than passing an invalid index to
                        // the listener.
                        int position=getPosition();
                        if(position!=RecyclerView.NO_POSITION){
                            listener.btnContestarClick(position);
                        }
                    }
                }
            });
        }
    }
}
