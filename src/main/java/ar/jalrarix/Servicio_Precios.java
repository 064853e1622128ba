/*
 * Prices a trip from a distance table and meters waiting time. CargarDatosKms loads the table,
 * from which the Calcular*Km methods pick a per-km rate and a fixed amount by distance.
 * CargarDatosEspera sets the waiting rate and clears the timer, then IniciarEspera,
 * CalcularPrecioEspera and FinalizarEspera track waiting minutes across several stops. Disposition
 * mode, switched by SetearDisposicion or Disposicion_Set, changes only the waiting price.
 */
package ar.jalrarix;

import java.util.Date;
import java.util.Vector;

public class Servicio_Precios 
{
	

	/**
	 * Non-null only while a wait is running; DevolverEnEspera and CalcularPrecioEspera test it.
	 */
	private Date Fecha_Inicio_Espera;
	private double dEsperaPrecio=1;
	/**
	 * Minutes per charged waiting fraction, kept nonzero by CargarDatosEspera.
	 */
	private double dEsperaFraccion=1;
	/**
	 * Five parallel lists, one entry per table row, read together by index in the lookup loops.
	 */
	private Vector<Double> listaKms=new Vector<Double>();
	private Vector<Double> listaPrecios=new Vector<Double>();
	private Vector<Double> listaImporteIda=new Vector<Double>();
	private Vector<Double> listaPreciosRegreso=new Vector<Double>();
	private Vector<Double> listaImporteRegreso=new Vector<Double>();
	/**
	 * Taken from row 0's fixed amounts and used as the price floor.
	 */
	private double precioMinimo=0;
	private double precioMinimoRegreso=0;

	private double PrecioEspera=0;
	/**
	 * Minutes of the current wait, refreshed only by CalcularPrecioEspera; MinutosEsperaAcumulados
	 * holds the finished waits.
	 */
	private double MinutosEspera=0;
	private double MinutosEsperaAcumulados=0;
	
	private boolean bDisposicion=false;

	private double dExcedKmsLibres = 0;
	private double dExcedPrecioKm = 0;
	private double dExcedMinimo = 0;


	public Servicio_Precios()
	{

	}
	
	public double DevolverPrecioEspera()
	{
		return PrecioEspera;
	}
	
	public double DevolverMinutosEspera()
	{
		return MinutosEsperaAcumulados+MinutosEspera;
	}

	public double DevolverMinutosEsperaParcial()
	{
		return MinutosEspera;
	}

	
	public boolean DevolverEnEspera()
	{
		return (Fecha_Inicio_Espera!=null);	
	}
	
	public double DevolverPrecioMinimo()
	{
		return precioMinimo;
	}	
	
	public void CargarDatosKms(String Cadena)
	{
		listaKms.removeAllElements();
		listaPrecios.removeAllElements();
		listaImporteIda.removeAllElements();
        listaPreciosRegreso.removeAllElements();
        listaImporteRegreso.removeAllElements();

        String Renglon;
		String [] arrRenglon;
		String [] arrDato;
		
		// Rows are split on '#', fields on '@' in the order km threshold, per-km rate, fixed
		// amount, return per-km rate, return fixed amount.
		arrRenglon=Cadena.split("#");		
		
		for(int a=0;a<arrRenglon.length;a++)
		{
			Renglon=arrRenglon[a];
			arrDato=Renglon.split("@");
			
			if (arrDato.length==5)
			{	
				listaKms.add(Double.parseDouble(arrDato[0]));
				listaPrecios.add(Double.parseDouble(arrDato[1]));
				listaImporteIda.add(Double.parseDouble(arrDato[2]));
                listaPreciosRegreso.add(Double.parseDouble(arrDato[3]));
                listaImporteRegreso.add(Double.parseDouble(arrDato[4]));

				if (a==0)
					{
				           precioMinimo=Double.parseDouble(arrDato[2]);
                           precioMinimoRegreso=Double.parseDouble(arrDato[4]);
                    }
			}
				else
				{
				// A row without exactly five fields still adds 1 to every list so the lists stay
				// aligned; a non-numeric field in a five-field row makes parseDouble throw.
				listaKms.add(1D);
				listaPrecios.add(1D);					
				listaImporteIda.add(1D);
				listaPreciosRegreso.add(1D);
				listaImporteRegreso.add(1D);
				}		
			
		}
		
		
	}

	public double CalcularPrecioKm(double Distancia)
	{
		double precio_final;

		// Distance is truncated to whole km before multiplying. With rows 0@0@100@0@150 and
		// 10@20@300@25@400, 15.7 km gives 20*15+300 = 600, above the minimum 100; 5 km matches no
		// row and falls back to 100.
		precio_final=(DevolverPrecioPorKmIda(Distancia)*(int)Distancia)+DevolverPrecioFijoIda(Distancia);

		if (precio_final>precioMinimo)
			return precio_final;
		else
			return precioMinimo;
	}
	
	public double DevolverPrecioPorKmIda(double Distancia)
	{
		double precio_km=0;
		//el precio por KM es el precio de la linea anterior
		
		if (listaKms.size()>=2)
		{
			// Row 0 is skipped; the result is the rate of the last row whose threshold is at most
			// the distance, which assumes ascending thresholds. Below row 1's threshold it stays
			// 0.
			for(int a=1;a<listaKms.size();a++)
			{
				if(listaKms.get(a)>Distancia)
				{
					break;
				}
				else
				{
					precio_km=listaPrecios.get(a);
				}
			}

			return precio_km;
		}
		else
		{
			return 0;
		}
	}

	public double DevolverPrecioFijoIda(double Distancia)
	{
		double PrecioIda=0;
		//el importe fijo es el de la linea anterior

		if (listaKms.size()>=2)
		{
			// Same row choice as DevolverPrecioPorKmIda, reading the fixed amount instead.
			for(int a=1;a<listaKms.size();a++)
			{
				if(listaKms.get(a)>Distancia)
				{
					break;
				}
				else
				{
					PrecioIda=listaImporteIda.get(a);
				}
			}

			return PrecioIda;
		}
		else
		{
			return 0;
		}
	}


	public double CalcularPrecioKmRegreso(double Distancia)
	{
		double precio_final;

		// Mirrors CalcularPrecioKm with the return columns and row 0's return amount as floor; the
		// table above gives 25*15+400 = 775 for 15.7 km.
		precio_final=(DevolverPrecioKmRegreso(Distancia)*(int)Distancia)+DevolverPrecioFijoRegreso(Distancia);

		if (precio_final>precioMinimoRegreso)
			return precio_final;
		else
			return precioMinimoRegreso;
	}

	public double DevolverPrecioKmRegreso(double Distancia)
	{
		double precio_km=0;
		//el precio por KM es el precio de la linea anterior

		if (listaKms.size()>=2)
		{
			for(int a=1;a<listaKms.size();a++)
			{
				if(listaKms.get(a)>Distancia)
				{
					break;
				}
				else
				{
					precio_km=listaPreciosRegreso.get(a);
				}
			}

			return precio_km;
		}
		else
		{
			return 0;
		}
	}

	public double DevolverPrecioFijoRegreso(double Distancia)
	{
		double PrecioRegreso=0;
		//el importe fijo es el de la linea anterior

		if (listaKms.size()>=2)
		{
			for(int a=1;a<listaKms.size();a++)
			{
				if(listaKms.get(a)>Distancia)
				{
					break;
				}
				else
				{
					PrecioRegreso=listaImporteRegreso.get(a);
				}
			}

			return PrecioRegreso;
		}
		else
		{
			return 0;
		}
	}

	public void CargarDatosEspera(String strEsperaPrecio,String strEsperaFraccion)
	{
		// Blank input falls back to one unit per one-minute fraction.
		if (strEsperaPrecio.length()==0 || strEsperaFraccion.length()==0)
		{
			dEsperaPrecio=1;
			dEsperaFraccion=1;
		}
		else
		{
			dEsperaPrecio=Double.parseDouble(strEsperaPrecio);
			dEsperaFraccion=Double.parseDouble(strEsperaFraccion);	
			
			// A zero fraction becomes 1 so EsperasObtenerPrecio never divides by zero.
			if (dEsperaFraccion==0)
			{
				dEsperaFraccion=1;
			}
		}
		
		// Loading rates also clears any running or accumulated wait.
		Fecha_Inicio_Espera=null;
		PrecioEspera=0;
		MinutosEspera=0;
		MinutosEsperaAcumulados=0;
		
		
	}
	
	public void IniciarEspera()
	{
		Fecha_Inicio_Espera=new Date();
		MinutosEspera=0;
	}
	
	public void FinalizarEspera()
	{
		Fecha_Inicio_Espera=null;
		// Folds in only the minutes last computed by CalcularPrecioEspera, so calling that first
		// counts the final stretch.
		MinutosEsperaAcumulados=MinutosEsperaAcumulados+MinutosEspera;
		MinutosEspera=0;
	}
	
	public double CalcularPrecioEspera()
	{
			
		if (Fecha_Inicio_Espera!=null)	
			MinutosEspera=DiferenciaMinutos();
		
		// Charges all waits so far, truncated to whole minutes.
		PrecioEspera=EsperasObtenerPrecio((int) (MinutosEsperaAcumulados+MinutosEspera));
		
		return PrecioEspera;
		
	}

	
	/**
	 * Only complete fractions are charged: with 5-minute fractions at 10 each, 12 minutes give 2
	 * fractions, so 20; in disposition mode a third fraction makes 30, raised to dExcedMinimo if
	 * below it.
	 */
	private double EsperasObtenerPrecio(int dMinutos)
	{  
	   //me fijo cuantas fracciones de espera entran en los minutos parados
	   int fracciones = (int)(dMinutos / dEsperaFraccion);

	   if (bDisposicion) fracciones++; //si esta a disposicion le agrego una fraccion.
       
       double retorno=(dEsperaPrecio * fracciones);

	   if (retorno < dExcedMinimo && bDisposicion) retorno = dExcedMinimo;

	   return retorno;
	}

    private int DiferenciaMinutos()
	{  
	   // Whole elapsed minutes, truncated: 119 seconds count as 1.
	   return (int) (((new Date()).getTime() - Fecha_Inicio_Espera.getTime()) / 1000 / 60);
	}
	
	
	public void SetearDisposicion(String strExcedKmsLibres, String strExcedPrecioKm, String strExcedMinimo)
	{  
		// Turns disposition on before parsing, so a non-numeric string throws with the flag
		// already set.
		bDisposicion=true;
		
		dExcedKmsLibres=Double.parseDouble(strExcedKmsLibres);
		dExcedPrecioKm=Double.parseDouble(strExcedPrecioKm);
		dExcedMinimo=Double.parseDouble(strExcedMinimo);
	}


	/**
	 * Toggles the flag without touching the stored excess values.
	 */
	public void Disposicion_Set(boolean valor)
	{
		bDisposicion=valor;
	}
	
	public boolean DevolverDisposicion()
	{
		return bDisposicion;
	}




	
	
}
