-- Stand-in demo data of the ERP platform, loaded on the first start of an empty database.
INSERT INTO TSIPAR (CHAVE, TIPO, LOGICO, INTEIRO) VALUES
	('com.utiliza.local', 'L', 'S', NULL), ('com.utiliza.controle', 'L', 'N', NULL), ('mge.cotacao.trabalha.moeda', 'L', 'S', NULL),
	('mge.cotacao.usa.numero.os.requisicao', 'L', 'N', NULL), ('fin.exige.centroresultado.financeiro', 'L', 'N', NULL),
	('fin.exige.natureza.financeiro', 'L', 'N', NULL), ('mge.cotacao.minimo.respostas', 'I', NULL, 2),
	('mge.cotacao.diferenciador.produto', 'I', NULL, 0), ('com.decimais.custo', 'I', NULL, 4),
	('mge.cotacao.exibe.local.cot', 'L', 'S', NULL), ('mge.cotacao.exibe.referencias', 'L', 'S', NULL),
	('mgecom.usa.produto.generico', 'L', 'N', NULL), ('mge.cotacao.data.padrao.moeda.cotacao', 'L', 'S', NULL);
INSERT INTO TSIEMP VALUES (1, 'Meldaria Matriz', 'Meldaria Comércio Ltda', 'SP'), (2, 'Meldaria Rio', 'Meldaria Comércio Ltda', 'RJ');
INSERT INTO TGFPAR VALUES (10, 'Alfa Distribuidora', 'Alfa Distribuidora S.A.', 'S', 'S', 1, 'SP'),
	(20, 'Beta Suprimentos', 'Beta Suprimentos Ltda', 'S', 'S', 1, 'MG'), (30, 'Gama Industrial', 'Gama Industrial Ltda', 'S', 'S', 2, 'PR'),
	(40, 'Delta Inativa', 'Delta Comércio Ltda', 'S', 'N', 1, 'SP'), (50, 'Epsilon Atacado', 'Epsilon Atacado Ltda', 'S', 'S', 1, 'RJ');
INSERT INTO TGFCTT VALUES (10, 1, 'Ana Alfa', 'ana@alfa.example', 'S', 'S'), (20, 1, 'Bruno Beta', 'bruno@beta.example', 'S', 'S'),
	(20, 2, 'Carla Beta', 'carla@beta.example', 'N', 'S'), (30, 1, 'Davi Gama', 'davi@gama.example', 'N', 'S');
INSERT INTO TGFCPL VALUES (10, 1), (20, 2);
INSERT INTO TGFPPA VALUES (10, 1), (20, 1), (30, 2), (50, 1), (30, 1);
INSERT INTO TGFGRA VALUES (100, 1), (200, 2);
INSERT INTO TGFVOL VALUES ('UN', 'Unidade'), ('CX', 'Caixa'), ('SC', 'Saco');
INSERT INTO TGFLOC VALUES (0, '<Sem local>'), (101, 'Almoxarifado central');
INSERT INTO TGFPRO VALUES (100, 'Parafuso sextavado 10mm', 'UN', 'N', NULL, NULL, 0, 2, 1, 'S', 'Fixa', 'Aço zincado', 'Fixa Parafusos',
	'Rosca métrica', '73181500', 'PS10', 'FX-10', 5),
	(200, 'Cimento CP-II 50kg', 'SC', 'N', NULL, NULL, 0, 2, 1, 'S', 'Forte', NULL, 'Cimentos Forte', NULL, '25232910', 'CP2', NULL, 0),
	(300, 'Tinta acrílica 18L', 'UN', 'L', NULL, 'Lote', 0, 2, 1, 'S', 'Cor', NULL, 'Tintas Cor', NULL, '32091010', 'TA18', NULL, 0);
INSERT INTO TGFPAP VALUES (10, 100, 1, 'ALF-PS10', 'Parafuso 10 Alfa', 'UN', 'UN');
INSERT INTO TGFTPV VALUES (1, TIMESTAMP '2026-01-01 00:00:00', 'À vista'), (2, TIMESTAMP '2026-01-01 00:00:00', '30 dias');
INSERT INTO TGFTOP VALUES (376, 'Compra para revenda', 'C', 'S'), (377, 'Compra para consumo', 'C', 'N');
INSERT INTO TSICUS VALUES (100, 'Compras');
INSERT INTO TGFNAT VALUES (1000, 'Materiais');
INSERT INTO TCSPRJ VALUES (0, 'Sem projeto');
INSERT INTO TGFCAB VALUES (1, 1001, 1, 10, 376, 1, 100, 1000, TIMESTAMP '2026-11-10 10:00:00', 'C', 'L', 0, 0, 0),
	(2, 1002, 1, 20, 376, 2, 100, 1000, TIMESTAMP '2026-11-20 10:00:00', 'C', 'L', 0, 0, 0);
INSERT INTO TGFITE VALUES (1, 1, 1, 100, ' ', 101, 'UN', 50, 2.10, 105, 1, 0, 0, 0, 0, 0),
	(2, 1, 1, 100, ' ', 101, 'UN', 30, 2.05, 61.5, 1, 0, 0, 0, 0, 0);
INSERT INTO TGFCUS VALUES (1, 100, 101, ' ', TIMESTAMP '2026-11-10 00:00:00', 1.9, 2.1, 2.0),
	(1, 100, 101, ' ', TIMESTAMP '2026-11-20 00:00:00', 1.95, 2.05, 2.0);
-- Cost and tax simulation: ICMS rates, price table 0 and the model purchase note (no items) for the simulation.
INSERT INTO TGFICM VALUES ('SP', 'SP', 18), ('MG', 'SP', 12), ('PR', 'SP', 12), ('RJ', 'RJ', 20), ('RJ', 'SP', 12), ('SP', 'RJ', 12), ('MG', 'RJ', 12), ('PR', 'RJ', 12);
INSERT INTO TGFTAB VALUES (1, 0, TIMESTAMP '2026-01-01 00:00:00');
INSERT INTO TGFEXC VALUES (1, 100, 3.5);
INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC, CODTIPOPER, CODTIPVENDA, CODCENCUS, CODNAT, DTNEG, TIPMOV, STATUSNOTA)
	VALUES (3, 0, 1, 10, 376, 1, 100, 1000, TIMESTAMP '2026-01-01 00:00:00', 'C', 'A');
-- Currencies 1 (US dollar) and 2 (euro) and their rates.
INSERT INTO TSIMOE VALUES (1), (2);
INSERT INTO TSICMO VALUES (1, TIMESTAMP '2026-11-02 00:00:00', 5.32), (1, TIMESTAMP '2026-11-16 00:00:00', 5.41),
	(2, TIMESTAMP '2026-11-16 00:00:00', 6.18);
