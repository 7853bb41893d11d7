/*
 * Binds a list of alertasClientes to client alert cards in a RecyclerView and reports taps on each
 * card's answer button. onCreateViewHolder hands the current listener to every new holder.
 * onBindViewHolder copies ten getter values into the holder's text views. The host learns which
 * alert was answered from the position passed to btnContestarClick.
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

public class clientesAdapter extends RecyclerView.Adapter<clientesAdapter.ClientesViewHolder> {
    private Context mCtx;
    private List<alertasClientes> clientesList;
    /**
     * Read only when a holder is created, so setOnItemClickListener must be called before the list
     * is laid out. Holders made earlier keep a null listener and ignore taps.
     */
    private OnItemClickListener mListener;

    public clientesAdapter(Context mCtx, List<alertasClientes> clientesList) {
        this.mCtx = mCtx;
        this.clientesList = clientesList;
    }
    /**
     * Single callback, which receives the adapter position of the card whose answer button was
     * pressed.
     */
    public interface OnItemClickListener{
        void btnContestarClick(int position);
    }
    public void setOnItemClickListener(OnItemClickListener listener){
        mListener=listener;
    }

    @Override
    public ClientesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the layout_ attributes on the card's root are not applied.
        View view= LayoutInflater.from(mCtx).inflate(R.layout.card_clientes_lyt,null);
        return new ClientesViewHolder(view,mListener);
    }

    @Override
    public void onBindViewHolder(ClientesViewHolder holder, int position) {

        alertasClientes alerta=clientesList.get(position);

        holder.Txtfolio.setText(alerta.getFolio());
        holder.Txtceve.setText(alerta.getCeve());
        holder.Txtgrupo.setText(alerta.getGrupo());
        holder.Txtruta.setText(alerta.getRuta());
        holder.TxtidCte.setText(alerta.getIdCte());
        holder.Txtcliente.setText(alerta.getCliente());
        holder.Txtsemana.setText(alerta.getSemana());
        holder.TxtventaProm.setText(alerta.getVentaProm());
        holder.TxtventaSe.setText(alerta.getVentaSe());
        holder.Txtvisto.setText(alerta.getVisto());
    }

    @Override
    public int getItemCount() {
        return clientesList.size();
    }

    class ClientesViewHolder extends RecyclerView.ViewHolder{

        TextView Txtfolio,Txtceve,Txtgrupo,Txtruta,TxtidCte,Txtcliente,Txtsemana,TxtventaProm,TxtventaSe,Txtvisto;
        Button btnContestar;

        public ClientesViewHolder(View itemView,final OnItemClickListener listener){
            super(itemView);

            Txtfolio=itemView.findViewById(R.id.folio_clientes);
            Txtceve=itemView.findViewById(R.id.card_ceve_clientes);
            Txtgrupo=itemView.findViewById(R.id.card_grupo_clientes);
            Txtruta=itemView.findViewById(R.id.card_ruta_clientes);
            TxtidCte=itemView.findViewById(R.id.card_idcte_clientes);
            Txtcliente=itemView.findViewById(R.id.card_cliente_clientes);
            Txtsemana=itemView.findViewById(R.id.card_semana_clientes);
            TxtventaProm=itemView.findViewById(R.id.card_ventaprom_clientes);
            TxtventaSe=itemView.findViewById(R.id.card_ventase_clientes);
            Txtvisto=itemView.findViewById(R.id.card_visto_clientes);
            btnContestar=itemView.findViewById(R.id.contestar_clientes);

            btnContestar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null listener makes the button do nothing. NO_POSITION, which the holder
                    // reports while it is not tied to an item, is also skipped, so no stale index
                    // reaches the host.
                    if(listener!=null){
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
