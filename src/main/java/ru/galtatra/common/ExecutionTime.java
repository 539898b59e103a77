package ru.galtatra.common;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Класс содержит список времени выполнения и методы для анализа этого списка.
 * Сами замеры времени в класс не включены, их выполняет вызывающий код.
 */
public class ExecutionTime
{
	private static Logger LOG = LoggerFactory.getLogger( ExecutionTime.class );

	// класс статистики
	public static class Stat
	{
		public long min;
		public long max;
		public double avarage;
		public double sigma;

		public Stat( long min, long max, double avarage, double sigma )
		{
			this.min = min;
			this.max = max;
			this.avarage = avarage;
			this.sigma = sigma;
		}

		public void Print()
		{
			LOG.info( String.format( "min: %d", min ) );
			LOG.info( String.format( "max: %d", max ) );
			LOG.info( String.format( "avarage: %f", avarage ) );
			LOG.info( String.format( "sigma: %f", sigma ) );
		}
	}

	// список измерений
	List<Long> time_list = new ArrayList<>();
	// объект для синхронизации
	Object lock = new Object(); 
	
	public ExecutionTime() 
	{
		
	}

	// добавить измерение
	public void add( long t )
	{
		// Every read and write of time_list is guarded by lock. The underscored helpers take no
		// lock and rely on their callers holding it.
		synchronized( lock )
		{
			time_list.add( t );
		}
	}
	
	// узнать количество измерений
	public int getCount()
	{
		int size;
		synchronized( lock )
		{
			size = time_list.size();
		}
		
		return size;
	}
	
	public void clear()
	{
		synchronized( lock )
		{
			time_list.clear();
		}
	}

	// get max value
	long _get_max()
	{
		// Starting at 0 means an empty list yields 0, and the result is never below 0.
		long max = 0;

		for( Long t : time_list )
		{
			if( t > max )
				max = t;
		}

		return max;
	}

	public long get_max()
	{
		long max;

		synchronized( lock )
		{
			max = _get_max();
		}
		
		return max;
	}

	// get min value
	long _get_min()
	{
		if( time_list.size() == 0 )
			return 0;

		long min = time_list.get( 0 );

		for( Long t : time_list )
		{
			if( t < min )
				min = t;
		}

		return min;
	}

	public long get_min()
	{
		long min;
		
		synchronized( lock )
		{
			min = _get_min();
		}
		
		return min;
	}

	double _get_avarage()
	{
		if( time_list.size() == 0 )
			return 0.;

		double av = 0.;
		for( Long t : time_list )
			av += t;
		av /= time_list.size();

		return av;
	}

	public double get_avarage()
	{
		double av;
		synchronized( lock )
		{
			av = _get_avarage();
		}
		
		return av;
	}
	
	double _get_sigma()
	{
		if( time_list.size() < 2 )
			return 0.;

		double sigma = 0.;
		double av = _get_avarage();

		for( Long t : time_list )
			sigma += Math.pow( t - av, 2 );

		// Sample deviation with an n - 1 divisor: 2 and 4 give mean 3 and a squared sum of 2, so
		// sigma = sqrt(2) ≈ 1.414. A single measurement gives 0 above.
		sigma /= time_list.size() - 1;

		sigma = Math.pow( sigma, 0.5 );

		return sigma;
	}

	public double get_sigma()
	{
		double sigma;
		
		synchronized( lock )
		{
			sigma = _get_sigma();
		}
		
		return sigma;
	}

	public Stat getStat()
	{
		Stat stat;
		// One lock covers all four values, so they all describe the same set of measurements.
		synchronized( lock )
		{
			long min = _get_min();
			long max = _get_max();
			double avarage = _get_avarage();
			double sigma = _get_sigma();
			 
			stat = new Stat( min, max, avarage, sigma );
		}
		
		return stat;
	}
}
