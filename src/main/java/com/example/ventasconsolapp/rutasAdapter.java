/*
 * Adapter that shows each alertasRutas as a card, filling the folio, agency, route, distribution,
 * group, alerted variable, date and seen status. The answer button on each card passes the card's
 * position to the one listener registered through setOnItemClickListener, so the caller can look
 * the item up in its own list.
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

public class rutasAdapter extends RecyclerView.Adapter<rutasAdapter.RutasViewHolder> {
    private Context mCtx;
    private List<alertasRutas> rutasList;
    /**
     * Passed into each holder at creation time, so it must be set before the RecyclerView creates
     * cards; holders created earlier keep whatever value was current then.
     */
    private OnItemClickListener mListener;

    public rutasAdapter(Context mCtx,List<alertasRutas> rutasList){
        this.mCtx=mCtx;
        this.rutasList=rutasList;
    }
    public interface OnItemClickListener{
        void btnContestarClick(int position);
    }
    public void setOnItemClickListener(OnItemClickListener listener){
        mListener=listener;
    }

    @Override
    public RutasViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflated with a null parent, so the card root's layout params are not applied against
        // the list.
        View view= LayoutInflater.from(mCtx).inflate(R.layout.card_rutas_lyt,null);
        return new RutasViewHolder(view,mListener);
    }

    @Override
    public void onBindViewHolder(RutasViewHolder holder, int position) {

        // The list is shared with the caller and not copied; positions given to the listener index
        // into this same list.
        alertasRutas alerta=rutasList.get(position);

        holder.Txtfolio.setText(alerta.getFolio());
        holder.Txtceve.setText(alerta.getCeve());
        holder.Txtruta.setText(alerta.getRuta());
        holder.Txtdistribucion.setText(alerta.getDistribucion());
        holder.Txtgrupo.setText(alerta.getGrupo());
        holder.TxtvariableAlertada.setText(alerta.getVariableAlertada());
        holder.TxtFecha.setText(alerta.getFecha());
        holder.Txtvisto.setText(alerta.getVisto());

    }

    @Override
    public int getItemCount() {

        // Item count follows the list's current size, so cards appear or vanish only after the
        // caller notifies the adapter.
        return rutasList.size();
    }

    class RutasViewHolder extends RecyclerView.ViewHolder{

        TextView Txtfolio,Txtceve,Txtruta,Txtdistribucion,Txtgrupo,TxtvariableAlertada,TxtFecha,Txtvisto;
        Button btnContestar;

        public RutasViewHolder(View itemView,final OnItemClickListener listener){
           super(itemView);

            Txtfolio=itemView.findViewById(R.id.folio_rutas);
            Txtceve=itemView.findViewById(R.id.card_ceve_rutas);
            Txtruta=itemView.findViewById(R.id.card_ruta_rutas);
            Txtdistribucion=itemView.findViewById(R.id.card_distribucion_rutas);
            Txtgrupo=itemView.findViewById(R.id.card_grupo_rutas);
            TxtvariableAlertada=itemView.findViewById(R.id.card_variable_rutas);
            TxtFecha=itemView.findViewById(R.id.card_fecha_rutas);
            btnContestar=itemView.findViewById(R.id.contestar_rutas);
            Txtvisto=itemView.findViewById(R.id.card_visto_rutas);

            btnContestar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener!=null){
                        // Clicks on a holder that is not bound report NO_POSITION and are ignored
                        // rather than forwarded.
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
