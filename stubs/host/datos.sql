-- Datos iniciales de los stand-ins (servidor de la empresa y SQL Server)
create table gva23 (cod_vended varchar(10), nombre_ven varchar(60), inhabilita int);
insert into gva23 values ('1', 'Juan Perez', 0), ('2', 'Ana Gomez', 0), ('9', 'Vendedor de Baja', 1);

-- zonas y consumos de cada vendedor
create table ntcp_vendedor_zona (cod_vended varchar(10), cod_zona varchar(10), consumo_minimo decimal(12,2), consumo_maximo decimal(12,2));
insert into ntcp_vendedor_zona values ('1', '01', 10, 100), ('1', '02', 10, 100), ('2', '03', 5, 50);

create table v_ntcp_conexion (razon_soci varchar(60), cod_client varchar(10), domicilio varchar(60), telefono_1 varchar(30),
	cod_zona varchar(10), nombre_zon varchar(60), ntcp_orden_medicion int, ntcp_cod_medidor varchar(20), cod_socio varchar(10),
	localidad varchar(60), c_postal varchar(10), e_mail varchar(60), telefono_2 varchar(30), observacio varchar(100),
	ntcp_latitud decimal(12,6), ntcp_longitud decimal(12,6), ntcp_doble_lectura int);
insert into v_ntcp_conexion values
	('Perez Luis', 'A001', 'San Martin 120', '4420001', '01', 'Norte', 1, 'MD-1001', '501', 'San Rafael', '5600', '', '', '', -34.6101, -68.3301, 0),
	('Lopez Marta', 'A002', 'San Martin 180', '4420002', '01', 'Norte', 2, 'MD-1002', '502', 'San Rafael', '5600', '', '', 'portón verde', -34.6110, -68.3310, 0),
	('Diaz Jorge', 'A003', 'Belgrano 45', '', '01', 'Norte', 3, 'MD-1003', '503', 'San Rafael', '5600', '', '', '', 0, 0, 1),
	('Sosa Elena', 'B001', 'Mitre 900', '4420010', '02', 'Centro', 1, 'MD-2001', '601', 'San Rafael', '5600', '', '', '', -34.6170, -68.3400, 0),
	('Ruiz Pablo', 'B002', 'Mitre 950', '', '02', 'Centro', 2, 'MD-2002', '602', 'San Rafael', '5600', '', '', 'perro', 0, 0, 0),
	('Gil Rosa', 'C001', 'Alem 10', '', '03', 'Sur', 1, 'MD-3001', '701', 'San Rafael', '5600', '', '', '', -34.6300, -68.3350, 0);

-- última lectura de cada conexión (la lectura inicial de la próxima toma)
create table v_ntcp_ultima_medicion (cod_client varchar(10), cod_zona varchar(10), fecha varchar(20), final decimal(12,2), observacion varchar(100),
	fecha_inicial varchar(20), inicial decimal(12,2), inicial_2 decimal(12,2), final_2 decimal(12,2));
insert into v_ntcp_ultima_medicion values
	('A001', '01', null, 0, '', '2026-11-15 09:30:00', 1200, 0, 0),
	('A002', '01', null, 0, '', '2026-11-15 09:40:00', 845, 0, 0),
	('B001', '02', null, 0, '', '2026-11-16 10:10:00', 3020, 0, 0),
	('C001', '03', null, 0, '', '2026-11-16 11:00:00', 77, 0, 0);
